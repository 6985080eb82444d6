/*
 * Runs a headless process that serves interactive slice and rendered 3D views, and optionally
 * X-ray image capture, to remote callers over RMI. main parses key=value arguments, prepares the
 * SSL key store password, creates an RMI registry and binds one instance under a name built from
 * the image id. It then spends the rest of its life in handleEventQueue on the main thread. Remote
 * callers register IHeadlessClientListener objects and push MPREvent objects through receiveEvent,
 * where they are queued and turned into mouse-like input for the voxel cube UI. The resulting
 * images, and capture progress as IMAGE_CAPTURE_CONTROL arrays, go back to every listener as byte
 * arrays; most IRxApplication methods return fixed answers.
 */
package torrotor.mpr;

import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JFrame;

import org.apache.commons.io.output.NullOutputStream;

import belsatec.client.RMISSLClientFactory;
import belsatec.client.RMISSLClientFactory.Overrides;
import belsatec.client.RxConnection;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.IGroupAdminPanel;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.localunit.LocalUnit;
import belsatec.tools.ImageLoadTools;

import renvitec.module.XRayModule;

import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.VoxelCubeUI;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.IRomexisProxy;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.tools.SecretFileReader;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;
import ralradex.melmetra.LocalSetting;
import ralradex.melmetra.SmartInterfaceLicData;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import dorreria.iserver.IHL7Proxy;

import sellemex.iclient.IHeadlessClientListener;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IMPRClient;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.MPREvent;
import sellemex.tools.MPREvent.MPRImageType;
import sellemex.tools.MPREvent.MPRMode;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactoryImpl;
import zendania.ssl.RomexisClientKeys;

import solmetra.iserver.IResourceProxy;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;
import solmetra.melmetra.Person;
import solmetra.melmetra.User;

/**
 * This is a headless client for running the Image3D module.
 *
 */
public class RomexisMPRClient extends UnicastRemoteObject implements IMPRClient, IRxApplication, IImageCaptureListener {

	private static final long serialVersionUID = 570714188784921133L;
	
	/**
	 * Set by main from image_id and -1 until then. It also builds the registry binding name and,
	 * in capture mode, is used as the person id for the patient lookup.
	 */
	private static int m_CurrentImageId = -1;
	/**
	 * Registry port used when no rmi_port argument is given.
	 */
	private static int m_DefaultPort = 42424;
	
	private static Registry m_RmiRegistry;
	/**
	 * Set by main from server_host (default localhost) and server_port (default 1099), and read by
	 * initSession to open the connection.
	 */
	private static String m_RomexisServerHostname;
	private static Integer m_RomexisServerPort;
	
	private IBaseProxy m_BaseProxy;
	private Device m_ClientDevice;
	private CLocalSettings m_CLocalSettings;
	private LinkedList<GlobalSetting> m_GlobalSettings;
	private CImage m_CurrentImage;
	private IImagingProxy m_ImagingProxy;
	/**
	 * Created in initSession; the constructor reads its voxel cube UI right after, and getCImage
	 * resets its m_CTImages list.
	 */
	public Img3DModule m_Img3dModule;
	/**
	 * Listeners receive every image in the order they were added.
	 */
	private LinkedList<IHeadlessClientListener> m_listeners = new LinkedList<>();
	private IResourceProxy m_ResourceProxy;
	private RxConnection m_rxConnection;
	/**
	 * Capacity four keeps a fast stream of events from building a backlog; receiveEvent drops the
	 * two oldest entries when it is full.
	 */
	private LinkedBlockingQueue<MPREvent> m_EventQueue = new LinkedBlockingQueue<>(4);
	/**
	 * Rewritten by setExtraParamsToAdapter for each event and passed to every getMPRImage call
	 * made while handling that event.
	 */
	private boolean doJPG = false;
	private JFrame mainFrame;
	/**
	 * Start point of the current drag on the rendered view. It is kept across events until a
	 * RELEASE or any event whose image type is not REND clears it.
	 */
	private Point m_Anchor;
	private VoxelCubeUI m_VoxelCubeUI;
	/**
	 * True when event_type contains IMAGE_CAPTURE; it changes the binding name, skips image
	 * loading and turns on the patient lookup in handleImageCaptureRequest.
	 */
	private static boolean m_isImageCapture = false;
	private XRayModule m_XRayModule = null;
	/**
	 * Decoded from the hex server_sconfig_path argument; when present, the capture module is
	 * initialized with per-workstation folders under it.
	 */
	private static String m_serverSConfigPath = null;
	/**
	 * Static, so it is shared by all instances; set by forceImageCaptureCancel and cleared only
	 * when the capture module is first created.
	 */
	private static boolean m_cancelHasBeenRequested = false;
	/**
	 * Stays true unless server_rmi_ssl_enabled parses to an integer other than 1.
	 */
	private static boolean m_SSLEnabled = true;
	/**
	 * Empty until setToken is called; sent with the patient query and stored on the capture user.
	 */
	private String m_token = "";
	
	private static String PROPERTY_FILE_NAME = "mpr_client.properties";
	/**
	 * Matched case-insensitively as a substring of each line of the properties file.
	 */
	private static String MPR_KEYSTORE_PASSWORD_PROPERTY = "MPR_KEYSTORE_PASSWORD";

	
	/**
	 * Forwards image capture progress to the listeners.
	 * @param progress - capture progress
	 * @param msg - additional description, or null
	 */
	@Override
	public void captureProgress(CaptureProgress progress, String msg) {
		sendImageCaptureProgressMessage(progress, msg);
	}
	
	@Override
	public void captureProgress(CaptureProgress progress) {
		sendImageCaptureProgressMessage(progress, null);
	}
	
	/**
	 * Reports a completed capture to the listeners, with the id of the first captured image if there is one.
	 */
	@Override
	public void captureCompleted(LinkedList<CImage> imagesCaptured) {
		// The id goes out only when it is positive, because sendImageCaptureProgressMessage treats
		// ids of zero or below as absent.
		if(imagesCaptured != null && imagesCaptured.size()>0){
			final CImage im = imagesCaptured.get(0);
			RxLogWriter.LOG.info("DEBUG: Captured image with id: " + im.getImageID());
			sendImageCaptureProgressMessage(CaptureProgress.CAPTURE_COMPLETED, im.getImageID(), null);
		}
		else{
			sendImageCaptureProgressMessage(CaptureProgress.CAPTURE_COMPLETED, null);
		}
	}
	
	public static void main(String[] args) {
		// The logger must be initialized before anything below writes to it.
		RxLogWriter.initApplicationLogger("ROMEXIS_MPR_CLIENT");

		try {
			RxLogWriter.LOG.debug("Starting RomexisMPRClient currentDir="+new File(".").getCanonicalPath());
		} catch(Exception e) {
			RxLogWriter.LOG.debug("Exception: "+e);
		}
		RxLogWriter.LOG.debug("startup arguments: " + String.join(" ", args));

		// Marks the process as the MPR client for code that reads RxProperties.
		RxProperties.setProperty(RxProperties.KEY_B_MPR_CLIENT, true);

		// Print system properties out to log
		Properties p = System.getProperties();
		Enumeration<?> keys = p.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)p.get(key);
			RxLogWriter.LOG.debug(key + ": " + value);
		}

		int rmiPort = m_DefaultPort;
		// Parse args to map key value pairs
		HashMap<String, String> params = argsToMap(args);

		// Without image_id, every later step, including registry creation, is skipped and main
		// just logs and returns.
		if (params.get("image_id") != null) {// MANDATORY - without it - no
			// sense to create MPR

			m_CurrentImageId = Integer.parseInt(params.get("image_id"));
			if (params.get("rmi_port") != null) {
				rmiPort = Integer.parseInt(params.get("rmi_port"));
			}
			
			// Substring match, so any event_type value containing IMAGE_CAPTURE turns on capture
			// mode.
			if(params.get("event_type") != null && params.get("event_type").indexOf("IMAGE_CAPTURE") >= 0) m_isImageCapture = true;
			if(params.get("server_sconfig_path") != null)
			{
				RxLogWriter.LOG.info("IMAGE_CAPTURE: Server path given");
				try {
					// A decode failure is only logged and leaves the path null, so the capture
					// module then gets its default initialization.
					m_serverSConfigPath = convertHexToString(params.get("server_sconfig_path"));
					RxLogWriter.LOG.info("IMAGE_CAPTURE: Server path: " + m_serverSConfigPath);
				} catch (Exception e){
	            	RxLogWriter.LOG.info("DEBUG: server_sconfig_path exception: " + e.getLocalizedMessage());
	            }
			}
			
			if (params.get("server_host") != null) {
				m_RomexisServerHostname = params.get("server_host");
			} else {
				m_RomexisServerHostname = "localhost";
			}

			if (params.get("server_port") != null) {
				m_RomexisServerPort = Integer.parseInt(params.get("server_port"));
			} else {
				m_RomexisServerPort = 1099;
			}
			
			if(params.get("server_rmi_ssl_enabled") != null) {
				try {
					// "1" gives true, "0" or "2" give false, and text that is not a number keeps
					// the default true.
					m_SSLEnabled = Integer.valueOf(params.get("server_rmi_ssl_enabled")) == 1;
				} catch (Exception e) {
					RxLogWriter.LOG.info("Could not parse ssl enabled value: " + params.get("server_rmi_ssl_enabled"));
				}
			}
			
			int romexisServerConfigPort;
			try {
				// When the argument is absent, Integer.valueOf(null) throws NumberFormatException
				// and the default 2099 is used.
				romexisServerConfigPort = Integer.valueOf(params.get("romexis_config_port"));
			} catch (Exception e) {
				romexisServerConfigPort = 2099;
				RxLogWriter.LOG.info("Caught exception when parsing romexis server config port. Using default value: " + romexisServerConfigPort);
			}
			
			String keyStoreFileName = "";
			try {
			    keyStoreFileName = params.get("key_store_file_name");
			    // The key store path is required; main returns before any registry exists.
			    if(keyStoreFileName == null) {
			        RxLogWriter.LOG.fatal("Mandatory parameter 'key_store_file_name' is missing");
			        return;
			    }
			} catch(Exception e) {
			    RxLogWriter.LOG.info("Caught exception when parsing keystore key file name");
			    RxLogWriter.LOG.fatal("Mandatory parameter key_store_file_name is missing");
			    return;
			}
			
			// Published through RxProperties before any connection is opened.
			RxProperties.setProperty(RxProperties.KEY_N_SERVER_CONFIGURATION_PORT, romexisServerConfigPort);
			
			
			// Presence alone enables dev mode: a bare "dev_env" argument maps to an empty string,
			// not null.
			boolean isDevEnv = params.get("dev_env") != null;
			if (isDevEnv) {
				RxLogWriter.LOG.info("DEV MODE ENABLED FROM romexis_server.properties");
			}
			// Runs after m_CurrentImageId is set, because the dev log file names include the id.
			handleSystemStreams(isDevEnv);
			
			String propertyFilePath = RxTools.findServerFile("sconfig").getPath() + "/" + PROPERTY_FILE_NAME;
			// Reuses the stored password. On first run none exists, so a random one is appended to
			// the file; if both steps fail, startup stops before the key store is touched.
			String password = getPassowrd(propertyFilePath);
			if (password == null) {
				RxLogWriter.LOG.info("MPRClient password is missing");
				password = createPassword(propertyFilePath);
				if (password == null) {
			        	RxLogWriter.LOG.error("Cannot read or create password for mpr key store");
			        	return;
				} else {
					RxLogWriter.LOG.info("New MPRClient password is created");
				}
			}
				
			RMISSLClientFactory sslRMIFactory = null;
			try {
				SecretFileReader secretFileReader = new SecretFileReader();
		    		String secret = secretFileReader.readSecret();
		    		secretFileReader.setSecret(secret);
		    		
				sslRMIFactory = new RMISSLClientFactory(m_RomexisServerHostname, true);
				RomexisClientKeys.setKeyStorePassword(password);
				// The key store path is split into folder and file name: "/k/mpr.jks" gives parent
				// "/k", to which FileTools' separator is appended, and the name "mpr.jks".
				RomexisClientKeys.setKeyStoreFilename(Paths.get(keyStoreFileName).getParent().toString() + FileTools.getFileSeparator(), Paths.get(keyStoreFileName).getFileName().toString());
		        Overrides overrides = new Overrides();
		        overrides.clientName = "Mobile";
		        sslRMIFactory.createSSLRMI(overrides, null);
		        sslRMIFactory.verifyRomexisSSLConnection(true, m_RomexisServerHostname, String.valueOf(m_RomexisServerPort));   

		        RMISSLServerSocketFactory svrsf = RMISSLServerSocketFactory.getInstance();
		        // The server socket factory gets the key store only when the SSL factory reports
		        // SSL as enabled.
		        if (sslRMIFactory.isSSLEnabled()) {
		           RMISSLServerSocketFactoryImpl.getInstance().setData(sslRMIFactory.getRomexisClientKeys().getKeyStore(), RomexisClientKeys.getKeyStorePass());
		        }
		        RMISSLClientSocketFactory rmi_clientsf = RMISSLClientSocketFactory.getInstance();
				
				RxLogWriter.LOG.info("sslEnabled: " + m_SSLEnabled);
				RxLogWriter.LOG.info("Starting MPR Client 3D on host " + InetAddress.getLocalHost().getHostAddress() + ", rmiPort=" + rmiPort);
				
				// Create registry
            			m_RmiRegistry = LocateRegistry.createRegistry(rmiPort, rmi_clientsf, svrsf);
            			if (m_RmiRegistry != null)
            				RxLogWriter.LOG.debug("LocateRegistry.createRegistry ok on port " + rmiPort);

				// Construction opens the server session and, outside capture mode, loads the image
				// before the instance is bound.
				RomexisMPRClient romexisMPR3DClient = new RomexisMPRClient();
					
				// For image 57 the name is "MPRCapture_57" in capture mode and "MPR3D_57"
				// otherwise. bind fails if the name is already taken, and the catch below handles
				// that.
				if(m_isImageCapture) {	
					m_RmiRegistry.bind("MPRCapture_" + m_CurrentImageId, (Remote) romexisMPR3DClient);
		        		RxLogWriter.LOG.info("MPR client listening " + rmiPort);
		        		RxLogWriter.LOG.debug("MPR client bind to registry on port " + rmiPort);
		        		RxLogWriter.LOG.debug("bind MPRCapture_" + m_CurrentImageId);
				} else {
					m_RmiRegistry.bind("MPR3D_" + m_CurrentImageId, (Remote) romexisMPR3DClient);
		        		RxLogWriter.LOG.info("MPR client listening " + rmiPort);
		        		RxLogWriter.LOG.debug("MPR client bind to registry on port " + rmiPort);
		        		RxLogWriter.LOG.debug("bind MPR3D_" + m_CurrentImageId);
				}

				// Blocks the main thread; events arrive from RMI threads through receiveEvent.
				romexisMPR3DClient.handleEventQueue();
				RxLogWriter.LOG.info("MPR Client 3D - handleEventQueue finished");
			} catch (KeyVaultNotAccessibleException e) {
	            	RxLogWriter.LOG.catching(e);
	        		// Removes the registry binding after a failed start.
	        		shutDown();
			} catch (Exception e) {
				RxLogWriter.LOG.error("Failed to create MPR client", e);
				RxLogWriter.LOG.catching(e);
				shutDown();
			}
			
			RxLogWriter.LOG.info("MPRClient exit");

		} else {// not image id
			RxLogWriter.LOG.fatal("Mandatory parameter image_id is missing, no sense to create MPRClient");
		}
	}
	
	/**
	 * Function for reading the password for the mpr keystore file from mpr properties file
	 * @param propertyFilePath - path to the mpr client properties file
	 * @return password for the mpr keystore or NULL if password is not existing
	 */
	private static synchronized String getPassowrd(String propertyFilePath) {
		RxLogWriter.LOG.info("Read MPRClient password");
		
		File file = new File(propertyFilePath);
		String password = null;
		// A missing or unreadable file yields null, which makes main create a new password.
		if (file != null && file.exists() && file.canRead()) {
			String data = null;
		    Scanner scanner = null;
		    String[] splitArray;
		    
		    try {
		        scanner = new Scanner(file);
		
		        // now read the file line by line...
		        while (scanner.hasNextLine()) {
		            data = scanner.nextLine();
		            // The first line containing the key decides. "MPR_KEYSTORE_PASSWORD = 1234-ab"
		            // splits into two parts and yields "1234-ab"; a line such as
		            // "MPR_KEYSTORE_PASSWORD=" splits into one part and leaves null.
		            if (data.toUpperCase().contains(MPR_KEYSTORE_PASSWORD_PROPERTY)) {
		                   splitArray = data.split("=");
		                   if (splitArray.length == 2) {
		                       password = splitArray[1].trim();
		                   } 
		                   // Stops at the first match even when it gave no password, so later
		                   // lines with the key are never read.
		                   break;
		            }
		        }
			} catch (FileNotFoundException e) { 
		    	RxLogWriter.LOG.error("Cannot read file from path " + propertyFilePath);
		    	RxLogWriter.LOG.catching(e);
		    } finally {
		        if(scanner != null) scanner.close();
		    }
		}
		
		return password;
	}
	
	/**
	 * Function for writing the password for the mpr keystore file to the mpr properties file
	 * @param propertyFilePath - path to the mpr client properties file
	 * @return password for the mpr keystore or NULL if password cannot be saved to the properties file
	 */
	private static synchronized String createPassword(String propertyFilePath) {
		RxLogWriter.LOG.info("Create MPRClient password");
		// UUID text contains no '=', so getPassowrd's split of the written line yields exactly two
		// parts.
		String password = UUID.randomUUID().toString();
		try {
			File file = new File(propertyFilePath);
			
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// Append mode keeps existing lines; the leading newLine keeps the entry off the end of
			// a last line that has no line break.
			FileWriter fw = new FileWriter(propertyFilePath, true);
			BufferedWriter writer = new BufferedWriter(fw);
			writer.newLine();
			writer.write(MPR_KEYSTORE_PASSWORD_PROPERTY + " = " + password);
			writer.close();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			// Returning null on any failure makes main stop startup.
			password = null;
		}
		
		return password;
	}
	
	/**
	 * Reads the input as pairs of hex digits, each giving one char code from 0 to 255. A trailing
	 * odd digit is ignored, so a 10-digit input gives 5 chars and a 9-digit input gives 4. A
	 * non-hex pair throws NumberFormatException, which main catches.
	 */
	private static String convertHexToString(String hex){

		  StringBuilder sb = new StringBuilder();

		  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
		  for( int i=0; i<hex.length()-1; i+=2 ){

		      //grab the hex in pairs
		      String output = hex.substring(i, (i + 2));
		      //convert hex to decimal
		      int decimal = Integer.parseInt(output, 16);
		      //convert the decimal to character
		      sb.append((char)decimal);
		  }

		  return sb.toString();
	}


	private static void handleSystemStreams(boolean isDevEnv) {
		// Printing system outs to file is only done in DEV environment
		if (isDevEnv) {
			File outFile;
			File errFile;
			try {
				// Files go to the working directory, named by image id such as mpr_57_out.log;
				// FileOutputStream without append truncates them on each start.
				outFile = new File("mpr_" + m_CurrentImageId + "_out.log");
				if (!outFile.exists()) {
					outFile.createNewFile();
				}
				errFile = new File("mpr_" + m_CurrentImageId + "_err.log");
				if (!errFile.exists()) {
					errFile.createNewFile();
				}
				FileOutputStream fosOut = new FileOutputStream(outFile);
				FileOutputStream fosErr = new FileOutputStream(errFile);

				BufferedOutputStream bosOut = new BufferedOutputStream(fosOut);
				BufferedOutputStream bosErr = new BufferedOutputStream(fosErr);
				// Autoflush makes println output reach the buffered file without an explicit
				// flush.
				PrintStream psOut = new PrintStream(bosOut, true);
				System.setOut(psOut);
				PrintStream psErr = new PrintStream(bosErr, true);
				System.setErr(psErr);

				RxLogWriter.LOG.debug("Redirected system out " + outFile.getAbsolutePath());
				RxLogWriter.LOG.debug("Redirected system err " + errFile.getAbsolutePath());

			} catch (FileNotFoundException e) {
				RxLogWriter.LOG.error("Failed to redirect system streams to file", e);
			} catch (IOException e) {
				RxLogWriter.LOG.error("Failed to print system streams to file", e);
			}
		} else {
			RxLogWriter.LOG.info("Redirected client's system streams to /dev/null or NUL:");
			// Outside dev mode, all console output is discarded.
			System.setOut(new PrintStream(new NullOutputStream()));
			System.setErr(new PrintStream(new NullOutputStream()));
		}
	}

	/**
	 * Splits each argument at '='; keys are lowercased and values are kept as given. "Image_ID=57"
	 * becomes image_id → "57", "dev_env" becomes dev_env → "", and "a=b=c" keeps only "b". A later
	 * duplicate key overwrites an earlier one.
	 */
	private static HashMap<String, String> argsToMap(String[] args) {
		HashMap<String, String> result = new HashMap<String, String>();
		if (args == null) {
			return result;
		}

		for (String param : args) {
			String[] pair = param.split("=");
			if (pair.length > 1) {
				result.put(pair[0].toLowerCase(), pair[1]);
			} else {
				result.put(pair[0].toLowerCase(), "");
			}
		}
		return result;
	}



	/**
	 * Looks up and unbinds the MPR3D_ name for the current image, then force-unexports the object,
	 * even with calls in progress. Any failure, such as the name not being bound, is only logged.
	 */
	private static void shutDown() {
		try {
			// Remove and unexport 
			if (m_RmiRegistry != null) {
				Remote remote = m_RmiRegistry.lookup("MPR3D_" + m_CurrentImageId);
				m_RmiRegistry.unbind("MPR3D_" + m_CurrentImageId);
				if (remote != null && remote instanceof UnicastRemoteObject) {
					UnicastRemoteObject.unexportObject(remote, true);
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("Failed to shutdown MPR client", e);
		}
	}

	/**
	 * Fails if the object cannot be exported; session setup errors are logged rather than thrown.
	 */
	public RomexisMPRClient() throws RemoteException {
		super();
        
		RxLogWriter.LOG.debug("RomexisMPRClient::RomexisMPRClient()");
        if (!initSession()) {
            RxLogWriter.LOG.info("Failed to init MPR Client");
            shutDown();
        }
        // handleEventQueue depends on this UI and its controller.
        m_VoxelCubeUI = m_Img3dModule.getVoxelCubeUI();
    }

    /**
     * Fetches global settings from the base proxy and installs them in RxSettings; a failure is
     * only logged.
     */
    private void initGlobalSettings() {
        RxLogWriter.LOG.debug("Initializing global settings");
        try {
            m_GlobalSettings = m_BaseProxy.selectGlobalSettings();
            RxSettings.setGlobalSettings(m_GlobalSettings);
        } catch (Exception e) {
            RxLogWriter.LOG.error("Failed to init global settings: ", e);
        }
        
    }

    /**
     * Returns false only when an exception escapes, for example on a version mismatch. A null
     * session skips proxies, module and settings and still returns true.
     */
    private boolean initSession() {
		try {
			RxLogWriter.LOG.debug("RomexisMPRClient::initSession()");

			// Runs before the connection is opened.
			RxTools.installSecurityManager();

			RxLogWriter.LOG.info("server " + m_RomexisServerHostname + " port " + m_RomexisServerPort);

			String clientName = RxTools.getClientName();

			RxLogWriter.LOG.debug("RomexisMPRClient::initSession - creating RxConnection to " + m_RomexisServerHostname + " : "
					+ m_RomexisServerPort + " client name: " + clientName);
			m_rxConnection = new RxConnection(m_RomexisServerHostname, Integer.toString(m_RomexisServerPort), clientName);

			if (m_rxConnection == null) {
				return false;
			}

			RxLogWriter.LOG.debug("RomexisMPRClient::initSession() RxConnection is ok");
			IRomexisSession session = m_rxConnection.getSession();
			if (session != null) {
				RxLogWriter.LOG.debug("RomexisMPRClient::initSession() got IRomexisSession ok");
				m_BaseProxy = (IBaseProxy)session.getProxy(IBaseProxy.class);
				m_ImagingProxy = (IImagingProxy)session.getProxy(IImagingProxy.class);
				m_ResourceProxy = (IResourceProxy)session.getProxy(IResourceProxy.class);

				// Create and init the image module
				RxLogWriter.LOG.debug("RomexisMPRClient::initSession() creating Img3DModule");
				// The module must exist before getCImage runs, because getCImage writes the
				// module's m_CTImages.
				m_Img3dModule = new Img3DModule(true);
				m_Img3dModule.initModule((IRxApplication)this);
				m_Img3dModule.createUI();
				RxLogWriter.LOG.debug("RomexisMPRClient::initSession() created Img3DModule ok");

				if (!m_isImageCapture) {

					RxLogWriter.LOG.debug("RomexisMPRClient::initSession() getting image " + m_CurrentImageId);
					// Get the image
					m_CurrentImage = getCImage(m_CurrentImageId);
					if (m_CurrentImage == null) {
						RxLogWriter.LOG.info("Failed to get image " + m_CurrentImageId);
					}

					// The image is handed to the module even when loading failed and it is null.
					m_Img3dModule.setCImage(m_CurrentImage, false);

					RxLogWriter.LOG.debug("RomexisMPRClient::initSession() getting image done");

				}

				RomexisVersion clientVersion = new RomexisVersion();
				RomexisVersion serverVersion = m_BaseProxy.getServerVersion();
				// A version mismatch is thrown into the catch below, so initSession returns false.
				if (!clientVersion.isEqual(serverVersion)) {
					String msg = "Romexis Version conflict.\n" + "Client Version: " + clientVersion + "\nServer Version: "
							+ serverVersion;
					RxLogWriter.LOG.info(msg);
					throw new Exception(msg);
				}

				// A non-empty client name registers this device, then loads local settings keyed
				// by its device id; each step logs its own failure.
				if (clientName != null && clientName.length() > 0) {
					try {
						m_ClientDevice = m_ResourceProxy.setClientName(clientName);
					} catch (Throwable e) {
						RxLogWriter.LOG.error("Failed to register clientname to server: " + clientName, e);
					}
					try {
						LocalSetting setting = new LocalSetting();
						setting.setClientWsID(m_ClientDevice.getDeviceID());
						LinkedList<LocalSetting> settings = m_BaseProxy.selectLocalSettings(setting);
						m_CLocalSettings = new CLocalSettings(settings);
					} catch (Throwable e) {
						RxLogWriter.LOG.error("Failed to get local settings from database", e);
					}
				}
				// Falls back to empty settings so getLocalSettings has an object even when the
				// lookup failed or no client name exists.
				if (m_CLocalSettings == null)
					m_CLocalSettings = new CLocalSettings(null);

				// Global settings are loaded last, after the version check has passed.
				initGlobalSettings();
			}

		} catch (Exception e) {
			RxLogWriter.LOG.error("Failed to init MPR session ", e);
			return false;
		}
		RxLogWriter.LOG.debug("Session init done");
		return true;
	}


	/**
	 * Turns a touch event into mouse-like input at the event's point. Taps and one- or two-finger
	 * drags press the left button, ROTATE presses the right, and THREE_FINGER_DRAG presses left
	 * with alt. Other types press nothing.
	 */
	private UserActionAdapter mprEventToUserActionAdapter(MPREvent event) {
		UserActionAdapter adapter = new UserActionAdapter();
		adapter.setPoint(event.getX(), event.getY());

		// A null type gets only the point, with no button set.
		if (event.getType() == null) {
			RxLogWriter.LOG.warn("Can't convert null type MPR event to UserActionAdapter");
			return adapter;
		}

		switch (event.getType()) {
		case ONE_FINGER_DRAG:
		case TWO_FINGER_DRAG:
		case TWO_FINGER_TAP:
		case ONE_FINGER_TAP:
			adapter.setLeftDown(true);
			break;
		case ROTATE:
			adapter.setRightDown(true);
			break;
		case ZOOM:
			// For ZOOM, the point becomes the zoom direction: a negative move amount gives
			// (-1,-1), a positive one (1,1), and zero keeps the event's coordinates.
			if (event.getMoveAmount() < 0) {
				adapter.setPoint(-1, -1);
			}
			else if (event.getMoveAmount() > 0) {
				adapter.setPoint(1, 1);
			}
		case THREE_FINGER_DRAG:
			adapter.setLeftDown(true);
			adapter.setAltDown(true);
			break;
		}

		return adapter;
	}


	/**
	 * Loads the image through ImageLoadTools with the imaging proxy, using an ImageInfo that
	 * carries only the id.
	 */
	public CImage getCImage(int imageId) throws RemoteException {
		CImage image = null;
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageID(imageId);
		// Clears the module's CT image list before each load.
		m_Img3dModule.m_CTImages = new LinkedList<>();
		try {
			image = ImageLoadTools.tryReading3dImageFromLocalStorage(m_ImagingProxy, imageInfo);
		} catch (Exception e) {
			// RemoteException goes to the caller; any other failure is logged and gives null.
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			}
			RxLogWriter.LOG.error("Failed to get image " + imageId, e);
			return null;
		}
		if (image == null) {
			RxLogWriter.LOG.error("Failed to read image " + imageId + " from DB");
		}
		return image;
	}


	/**
	 * Only the two tap types and the one-finger double tap count; a null type is not a tap.
	 */
	private boolean isTapEvent(MPREvent mprEvent) {
		if (mprEvent.getType() == null) {
			return false;
		}
		switch (mprEvent.getType()) {
		case TWO_FINGER_TAP:
		case ONE_FINGER_TAP:
		case ONE_FINGER_DOUBLE_TAP:
			return true;
		default: 
			return false;
		}
	}

	/**
	 * Skips null or empty arrays. A RemoteException from one listener stops the loop, so later
	 * listeners miss that image.
	 */
	private void sendImageToListeners(MPRImageType imageType, byte[] slice) throws RemoteException {
		if (slice != null && slice.length != 0) {
			RxLogWriter.LOG.debug("Sending " + imageType + " " + slice.length + " size");
			for (IHeadlessClientListener listener : m_listeners) {
				listener.receiveImage(imageType, slice);
			}
		} else {
			RxLogWriter.LOG.debug("Image array " + imageType + " is empty, skip sending");
		}
	}

	/**
	 * Runs on RMI threads as the producer for handleEventQueue. When four events are waiting, the
	 * two oldest are removed first: with events 1 to 4 queued, adding 5 leaves 3, 4, 5.
	 */
	@Override
	public void receiveEvent(MPREvent mprEvent) throws RemoteException {
		RxLogWriter.LOG.debug("RomexisMPRClient::receiveEvent " + mprEvent);
		if (m_EventQueue.remainingCapacity() == 0) {
			try {
				m_EventQueue.take();
				m_EventQueue.take();
				RxLogWriter.LOG.debug("Queue full, dropping 2 events");
			} catch (InterruptedException e) {
				RxLogWriter.LOG.error("Failed to remove old events from queue", e);
			}
		}
		m_EventQueue.add(mprEvent);
		RxLogWriter.LOG.debug("Added event to queue: " + mprEvent + ". Queue size is now " + m_EventQueue.size());
	}

	/**
	 * The consumer loop: it takes one event at a time, maps it to adapter input, applies it to the
	 * cube UI and sends the affected images. m_EventQueue is never reassigned, so the loop does
	 * not end on its own.
	 */
	private void handleEventQueue() {
		ActionController controller = m_VoxelCubeUI.getController();
		RxLogWriter.LOG.debug("Start queue handler");
		while (m_EventQueue != null) {

			try {
				MPREvent mprEvent = m_EventQueue.take();
				RxLogWriter.LOG.debug("got new mprEvent: " + mprEvent);
				UserActionAdapter adapter = mprEventToUserActionAdapter(mprEvent);
				// Any event not aimed at the rendered view clears the anchor, so the next rendered
				// drag starts a new one.
				if (mprEvent.getImageType() != MPREvent.MPRImageType.REND) {
					m_Anchor = null;
				}
				MPRImageType activeType = mprEvent.getImageType();
				// The cube is put into volume edit mode only for MPRMode.VOLUME events, before
				// each event is applied.
				controller.setCubeEditMode(m_VoxelCubeUI.getUIKey(), mprEvent.getMode() == MPRMode.VOLUME, 0);
				// Must run before the switch, since it sets doJPG and the adapter flags the UI
				// calls read.
				setExtraParamsToAdapter(mprEvent, adapter);

				switch (mprEvent.getType()) {

				case ONE_FINGER_DRAG:
				case ROTATE:
				case THREE_FINGER_DRAG:
					// Continuous moves render in preview and fast mode; RELEASE and
					// sendAllImagesToListeners switch both off again.
					m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_DoPreview = true;
					m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_FastRendering = true;
					if (activeType == MPRImageType.REND) {
						// The first drag point on the rendered view becomes the anchor, and each
						// later drag renders relative to it.
						if (m_Anchor == null) {
							m_Anchor = adapter.getPoint();
						}
						sendImageToListeners(MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(adapter, m_Anchor));
					} else {
						m_VoxelCubeUI.handleMPRAction(getCubeOrientation(activeType), adapter);
						sendImageToListeners(activeType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(activeType), doJPG));
					}
					break;

				case TWO_FINGER_DRAG:
					// Moves the active slice layer by the event's move amount and resends only
					// that slice.
					m_VoxelCubeUI.moveMPRLayer(getCubeOrientation(activeType), mprEvent.getMoveAmount());
					sendImageToListeners(activeType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(activeType), doJPG));
					break;

				case TWO_FINGER_TAP:
					// A tap steps one layer: a negative amount gives -1, and zero or positive
					// gives +1. All three slices are then sent.
					int move = 1;
                    if (mprEvent.getMoveAmount() < 0) {
                        move = -1;
                    }
                    m_VoxelCubeUI.moveMPRLayer(getCubeOrientation(activeType), move);
                    sendSliceImagesToListeners();
					break;

				case ONE_FINGER_TAP:
				    // Taps on the rendered view are ignored.
				    if (activeType != MPRImageType.REND) {
    					m_VoxelCubeUI.handleMPRAction(getCubeOrientation(activeType), adapter);
    					sendSliceImagesToListeners();
				    }
					break;

				case ZOOM:
					m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_DoPreview = true;
					m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_FastRendering = true;
					m_VoxelCubeUI.handleMPRAction(getCubeOrientation(activeType), adapter);
					sendImageToListeners(activeType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(activeType), doJPG));
					break;

				case OPEN_IMAGE:
					RxLogWriter.LOG.debug("OPEN_IMAGE ");
					// Set panel sizes to what client reports
					m_VoxelCubeUI.setSlicePanelsSize(mprEvent.getWidth(), mprEvent.getHeight());
					RxLogWriter.LOG.debug("OPEN_IMAGE 1");
					controller.panelResized(m_VoxelCubeUI.getUIKey());
					RxLogWriter.LOG.debug("OPEN_IMAGE 2");
					m_Img3dModule.onResetView();
					RxLogWriter.LOG.debug("OPEN_IMAGE 3");
					// Send all images to the client
					sendAllImagesToListeners(adapter);
					RxLogWriter.LOG.debug("OPEN_IMAGE done");
					break;

				case RELEASE:
					// Handle 3d rendered image
					if (activeType == MPRImageType.REND) {
						// A release on the rendered view renders once at full quality with "drag"
						// forced on, then clears the anchor.
						m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_DoPreview = false;
						m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_FastRendering = false;
						if (m_Anchor == null) {
							m_Anchor = adapter.getPoint();
						}
						adapter.setExtraParam("drag", true);
						sendImageToListeners(MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(adapter, m_Anchor));
						m_Anchor = null;
					}
					else {
						m_VoxelCubeUI.handleMPRAction(getCubeOrientation(activeType), adapter);
						sendSliceImagesToListeners();
					}
					break;

				case BRIGHTNESS_CONTRAST:
                    m_VoxelCubeUI.adjustBrightnessAndContrast(getCubeOrientation(activeType), adapter);
                    sendImageToListeners(activeType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(activeType), doJPG));
				    break;
				case BRIGHTNESS:
					// On the rendered view only the rendered image is adjusted and sent, using the
					// current anchor.
					if (activeType == MPRImageType.REND) {//rend
						m_VoxelCubeUI.adjustRendBrightness(mprEvent.getMoveAmount());
						sendImageToListeners(MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(adapter, m_Anchor));
						break;
					}
					
					m_VoxelCubeUI.adjustBrightness(mprEvent.getMoveAmount());
					// Polls every 200 ms until the three slices agree on brightness and contrast,
					// then sends all three; the queue is not served meanwhile.
					while (!m_VoxelCubeUI.isSlicesBCSame()) {
						Thread.sleep(200);
					}
					sendSliceImagesToListeners();
					break;
					
				case CONTRAST:
					if (activeType == MPRImageType.REND) {//rend
						m_VoxelCubeUI.adjustRendContrast(mprEvent.getMoveAmount());
						sendImageToListeners(MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(adapter, m_Anchor));
						break;
					}
					m_VoxelCubeUI.adjustContrast(mprEvent.getMoveAmount());
					while (!m_VoxelCubeUI.isSlicesBCSame()) {
						Thread.sleep(200);
					}
					sendSliceImagesToListeners();
					break;

				case RESET:
				    m_Img3dModule.onResetView();
					sendAllImagesToListeners(adapter);
					break;
					
				case IMAGE_CAPTURE:
					// Capture requests reuse the event fields: the mode gives the capture kind, x
					// the user id and y the workstation id.
					MPRMode imageToTake = mprEvent.getMode();
					int userId = mprEvent.getX();
					int workstationId = mprEvent.getY();
					handleImageCaptureRequest(imageToTake, userId, workstationId);
					break;

				default:
					RxLogWriter.LOG.info("Unknown type " + mprEvent.getType());
					break;
				}
			} catch (RemoteException e) {
				// Any failure is logged and the loop goes on with the next event.
				RxLogWriter.LOG.error("Exception", e);
			} catch (Exception e) {
				RxLogWriter.LOG.error("Exception", e);
			}
		}
		RxLogWriter.LOG.debug("Handle queue ended");
	}
	
	/**
	 * The first call sets up the X-ray module with patient and user, and each call then starts one
	 * capture of the requested kind. Errors are reported to listeners as ERROR_ENCOUNTERED with
	 * "Internal error".
	 */
	private void handleImageCaptureRequest(MPRMode imageToTake, int userId, int workstationId) {
	  try {
        try {
            // Setup runs once; later requests reuse the module and only start a capture.
            if (m_XRayModule == null)
            {
            	// A new module starts with any earlier cancel request cleared.
            	m_cancelHasBeenRequested = false;
            	m_XRayModule = new XRayModule();
            	if(m_serverSConfigPath != null) {
            		// With sconfig path "/s" and workstation 7, the root is
            		// "/s/workstationDIDAPIConfigs/workstation_7". On Windows the INI path adds
            		// "Didapi/Config" below it, and elsewhere only "Config".
            		String sRootPath = m_serverSConfigPath + File.separator + "workstationDIDAPIConfigs" + File.separator + "workstation_" + workstationId;
            		String sIniPath;
            		if (RxTools.isWindowsOS()) sIniPath = m_serverSConfigPath + File.separator + "workstationDIDAPIConfigs" + File.separator + "workstation_" + workstationId + File.separator + "Didapi" + File.separator + "Config";
            		else sIniPath = m_serverSConfigPath + File.separator + "workstationDIDAPIConfigs" + File.separator + "workstation_" + workstationId + File.separator + "Config";
            		
            		RxLogWriter.LOG.info("IMAGE_CAPTURE: Calling with special INI path: " + sIniPath);
            		
                	m_XRayModule.initModule(this, sRootPath, sIniPath);
            	} else {
            		m_XRayModule.initModule(this);
            	}
                m_XRayModule.loadServices();
                m_XRayModule.createUI();
                m_XRayModule.registerImageCaptureListener(this); 
                m_XRayModule.setAutoCloseDialog(true);
                
                // In capture mode the image id argument is used as a person id. The first matching
                // person and its first patient go to both modules.
                if (m_isImageCapture) { //Also set the patient:
                	Person qperson = new Person();
                	qperson.setPersonID(m_CurrentImageId);
                	LinkedList<Person> persons = m_ResourceProxy.selectPerson(qperson);
                	Person person;
                	
                	if (persons != null && persons.size() > 0) {
                		person = persons.get(0);
                		
                		ArrayList<CPatient> cpatients =  m_ResourceProxy.selectCPatient(person, true, null, m_token);
                		CPatient cpatient;
                		
                		if (cpatients != null && cpatients.size() > 0) {
	                		cpatient = cpatients.get(0);
	                		
	                		m_Img3dModule.setPatient(cpatient);
	                		m_XRayModule.setPatient(cpatient);
	                		RxLogWriter.LOG.info("IMAGE_CAPTURE: Got patient.");
                		}
                	}
                }
                

                // The user is looked up by the id carried in the event's x field, first through
                // getUserPublic and then as a CUser.
                User quser = new User();
                quser.setUserID(userId);
                RxLogWriter.LOG.info("IMAGE_CAPTURE: Getting cuser with ID: " + userId);
                CUser cuser = null;
                try {
                	User publicUser = m_ResourceProxy.getUserPublic(quser);
                	if(publicUser != null) {
                		RxLogWriter.LOG.info("IMAGE_CAPTURE: Got USER with person_id: " + publicUser.getPersonID());
                    	cuser = m_ResourceProxy.getCUser(publicUser);
                	}
                }
                catch(Exception e) {
                }
                
                
                if (cuser != null) {
                	RxLogWriter.LOG.info("IMAGE_CAPTURE: Got cuser: " + cuser.getFirstName() + ", " + cuser.getLastName() + ", " + cuser.getName());
                }
                else {
                	RxLogWriter.LOG.info("IMAGE_CAPTURE: Got NULL cuser.");
                }
                // The token from setToken is attached to the user only during this one-time setup.
                cuser.setUserToken(m_token);
                PermissionTokenTool.setUser(cuser);
                m_XRayModule.setUser(cuser);
            }
            // Modes other than the three capture kinds do nothing.
            switch(imageToTake) {
            case PANORAMIC:
            	RxLogWriter.LOG.info("IMAGE_CAPTURE: Panorama.");
            	m_XRayModule.onCapturePan();
            	break;
            case INTRA:
            	RxLogWriter.LOG.info("IMAGE_CAPTURE: Intra.");
                m_XRayModule.onCaptureIntra(false, true, null);
                break;
            case CEPHALOMETRIC:
            	RxLogWriter.LOG.info("IMAGE_CAPTURE: Ceph.");
                m_XRayModule.onCaptureCeph();
                break;
            default:
                break;
            }
        }
        catch (Exception e) {
        	RxLogWriter.LOG.info("DEBUG: Image Capture got exception :" + e.getLocalizedMessage() );
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			String s = writer.toString();
			RxLogWriter.LOG.info("DEBUG: Stack trace:\n" + s );
            sendImageCaptureProgressMessage(CaptureProgress.ERROR_ENCOUNTERED, "Internal error");
        }
	  } catch (Exception e) {
		RxLogWriter.LOG.info("IMAGE_CAPTURE: Got exception while sending back test control: " + e.toString());
	  }
	}
	/*
	 * Sends a capture progress message to the listeners as an IMAGE_CAPTURE_CONTROL image.
	 * The progress value is followed by the image id if one is given (imageId > 0),
	 * otherwise by the message text if one is given.
	 */
	private void sendImageCaptureProgressMessage(CaptureProgress progress, int imageId, String msg) {
		final byte[] im;
		if(imageId > 0) {
    		// For image id 57 the array is 8 bytes: the progress value, then 57.
    		im = ByteBuffer.allocate(8).putInt(progress.getNumValue()).putInt(imageId).array();
    	}
    	else if(msg != null) {
    		final byte[] msgB = msg.getBytes(StandardCharsets.UTF_8);
    		// "Internal error" is 14 UTF-8 bytes, giving an 18-byte array.
    		im = ByteBuffer.allocate(4+msgB.length).putInt(progress.getNumValue()).put(msgB).array();
    	}
    	else {
    		im = ByteBuffer.allocate(4).putInt(progress.getNumValue()).array();
    	}
    	
    	try {
			sendImageToListeners(MPRImageType.IMAGE_CAPTURE_CONTROL, im);
		} catch (Exception e) {
		}
	}	
	
	private void sendImageCaptureProgressMessage(CaptureProgress progress, String msg) {
		// Passing id 0 means only the message or the bare progress value is sent.
		sendImageCaptureProgressMessage(progress, 0, msg);
	}
	
	/**
	 * Switches off preview and fast rendering first, so the rendered image comes at full quality;
	 * it is sent before the three slices.
	 */
	private void sendAllImagesToListeners(UserActionAdapter adapter) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("sendAllImagesToListeners ");
		m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_DoPreview = false;
		m_VoxelCubeUI.getRenderingPanel().m_RayTracingPanel.m_FastRendering = false;
		sendImageToListeners(MPRImageType.REND,	m_VoxelCubeUI.getMPRRendImage(adapter, m_Anchor));
		sendSliceImagesToListeners();
		RxLogWriter.LOG.debug("sendAllImagesToListeners done ");
	}
	
	private void sendSliceImagesToListeners() throws RemoteException, Exception {
		// Always sends axial (Z), coronal (Y) and sagittal (X), in that order, with the current
		// doJPG flag.
		sendImageToListeners(MPRImageType.AXIAL, m_VoxelCubeUI.getMPRImage("Z", doJPG));
		sendImageToListeners(MPRImageType.CORONAL, m_VoxelCubeUI.getMPRImage("Y", doJPG));
		sendImageToListeners(MPRImageType.SAGITTAL, m_VoxelCubeUI.getMPRImage("X", doJPG));		
	}
	
	/**
	 * Flags are set from the event for the UI to read. doJPG is on for continuous or zoom events
	 * and off for all others, including taps and release.
	 */
	private void setExtraParamsToAdapter(MPREvent mprEvent, UserActionAdapter adapter) {
		adapter.setExtraParam("tap", isTapEvent(mprEvent));
		adapter.setExtraParam("release", mprEvent.getType() == MPREvent.MPREventType.RELEASE);
		adapter.setExtraParam("zoomIn", mprEvent.getMoveAmount() > 0);
		boolean drag = mprEvent.isContinuousEvent();
		adapter.setExtraParam("drag", drag);
		boolean zoom = mprEvent.getType() == MPREvent.MPREventType.ZOOM;
		adapter.setExtraParam("zoom", zoom);
		if (drag || zoom) {
			doJPG = true;
		}
		else {
			doJPG = false;
		}
	}

	/**
	 * Maps a view type to the cube's axis letter; any other type, such as IMAGE_CAPTURE_CONTROL,
	 * gives null.
	 */
	private static String getCubeOrientation(MPRImageType type) {
		switch (type) {
		case CORONAL: return "Y";
		case SAGITTAL: return "X";
		case AXIAL: return "Z";
		case REND: return "R";
		default: return null;
		}
	}


	/**
	 * The new listener is told status 1 right away, before any image is sent.
	 */
	@Override
	public void addMPRClientListener(IHeadlessClientListener listener) throws RemoteException {
		RxLogWriter.LOG.debug("Listener added " + listener.getClass());
		m_listeners.add(listener);
		listener.updateStatus(1);
	}

	/**
	 * Removes the listener so it gets no further images.
	 */
	@Override
	public void removeMPRClientListener(IHeadlessClientListener listener) throws RemoteException {
		m_listeners.remove(listener);
	}

	@Override
	public void addAppListener(IRxAppListener listener) {
		// Not needed
	}

	@Override
	public boolean closePatient() {
		// Not needed
		return false;
	}

	@Override
	public IBaseProxy getBaseProxy() {
		return m_BaseProxy;
	}

	@Override
	public Device getClientWorkstation() {
		return m_ClientDevice;
	}

	@Override
	public IRxModule getCurrentModule() {
		// Not needed
		return null;
	}

	@Override
	public CPatient getCurrentPatient() {
		// Not needed
		return null;
	}

	@Override
	public CUser getCurrentUser() {
		// Not needed
		return null;
	}

	@Override
	public IDentalRecordProxy getDentalRecordProxy() {
		// Not needed
		return null;
	}

	@Override
	public IDicomProxy getDicomProxy() {
		// Not needed
		return null;
	}

	@Override
	public IHL7Proxy getHl7Proxy() {
		// Not needed
		return null;
	}

	@Override
	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	@Override
	public void unitConnected(LocalUnit unit) {
		// Not needed
	}

	@Override
	public LocalUnit getConnectedUnit() {
		// Not needed
		return null;
	}

	@Override
	public boolean acquireLicensedFeature(int code) {
		// Always true in MPRClient
		return true;
	}

	@Override
	public CLocalSettings getLocalSettings() {
		return m_CLocalSettings;
	}

	@Override
	public void showMenu(int x, int y) {
		// Not needed
	}

	/**
	 * Created once on first request and reused after that.
	 */
	@Override
	public JFrame getMainFrame() {
		if (mainFrame == null) {
			mainFrame = new JFrame();
		}
		return mainFrame;
	}

	@Override
	public int getFeatureExpirationDate(int featureCode) {
		// NOT NEEDED
		return 0;
	}

	@Override
	public SmartInterfaceLicData getSmartFeatureData(int featureCode) {
		// not needed
		return null;
	}

	@Override
	public IResourceProxy getResourceProxy() {
		return m_ResourceProxy;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getServiceProvider(Class cls) {
		// Not needed
		return null;
	}

	@Override
	public LinkedList<CUser> getUserList(boolean getFromServer) {
		// NOT NEEDED
		return null;
	}

	@Override
	public boolean isInPmBridgeMode() {
		// Not needed
		return false;
	}

	@Override
	public boolean isInSmallXMode() {
		// Not needed
		return false;
	}

	@Override
	public boolean isInSmallYMode() {
		// Not needed
		return false;
	}

	@Override
	public boolean isRenderingEnabled() {
		// Not needed
		return true;
	}

	@Override
	public void loginDone(CUser cuser) {
		// Not needed
	}

	@Override
	public void logout() {
		// Not needed
	}

	@Override
	public void automaticLogout() {
		// Not needed
	}
	@SuppressWarnings("rawtypes")
	@Override
	public void registerService(Class cls, Object provider) {
		// Not needed
	}

	@Override
	public boolean isFeatureLicensed(int featureCode, boolean includeExpired) {
		// Always true on MPRClient
		return true;
	}

	@Override
	public void releaseLicensedFeature(int code) {
		// Not needed
	}

	@Override
	public boolean isModuleEnabled(IRxModule module) {
		// Not needed
		return false;
	}

	@Override
	public boolean selectModule(IRxModule module, boolean force) {
		// Not needed
		return false;
	}

	@Override
	public boolean setActivePatient(CPatient cpatient) {
		// Not needed
		return false;
	}

	@Override
	public boolean setActivePatient(CPatient cpatient, boolean isLogout, boolean resetImageCache) {
		// Not needed
		return false;
	}

	@Override
	public boolean setWorklistEntry(CWorklistEntry worklistEntry) {
		// Not needed
		return false;
	}

	@Override
	public void showBusyAnim(boolean flag) {
		// Not needed
	}

	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return null;
	}

	@Override
	public IRomexisProxy getClinicProxy() {
		// Not needed
		return null;
	}
	@Override
	public IUserAdminPanel getUserAdminPanel(String module) {
		// Not needed
		return null;
	}

	@Override
	public ILocalSettingsPanel getLocalSettingsPanel(String module) {
		// Not needed
		return null;
	}

	@Override
	public IGroupAdminPanel getGroupAdminPanel(String module) {
		// Not needed
		return null;
	}

	/**
	 * Sets the shared flag read by hasCancelBeenRequested; it stays set until the capture module
	 * is first created.
	 */
	@Override
	public void forceImageCaptureCancel() throws RemoteException {
		m_cancelHasBeenRequested = true;
	}

	@Override
	public boolean hasCancelBeenRequested() {
		return m_cancelHasBeenRequested;
	}

	@Override
	public boolean isSetFullScreenMode() {
		// Not needed
		return false;
	}

	@Override
	public IRomexisSession getRomexisSession() {
		// Not needed
		return null;
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		// Not needed
		return false;
	}

	@Override
	public boolean setSelectedModule(String strCmd, boolean force) {
		// Not needed
		return false;
	}

	@Override
	public void initModule(IRxModule module) {
		// Not needed
		
	}

	/**
	 * Reports the server_rmi_ssl_enabled argument, not the state of the SSL factory built in main.
	 */
	@Override
	public boolean isSSLEnabled() {
		return m_SSLEnabled;
	}

	/**
	 * A token set after the capture module's one-time setup reaches only later patient queries,
	 * not the stored user.
	 */
	@Override
	public void setToken(String token) throws RemoteException {
		this.m_token = token;
		RxLogWriter.LOG.debug("set token called");
	}
}
