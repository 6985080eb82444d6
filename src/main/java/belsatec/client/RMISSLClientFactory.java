/*
 * Reads the SSL and notification settings from a configuration server over plain RMI, sets up a
 * client certificate keystore, and installs a JVM-wide RMI socket factory that routes connections
 * through SSL except on chosen ports. The constructor looks up the configuration server and reads
 * its settings. createSSLRMI then loads, renews or requests the client certificate and installs
 * the socket factory. Certificate requests submit a CSR to the configuration server, fetch the
 * signed certificate and save it to the keystore. verifyRomexisSSLConnection runs a test handshake
 * and registry lookup, and can request new certificates and retry once. The methods share the SSL
 * flags, the client keys and the external server certificate state.
 */
package belsatec.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import belsatec.tools.KeyVault;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.tools.SecretFileReader;
import ralradex.types.RxProperties;

import zendania.iserver.IRomexisConfigServer;
import zendania.iserver.IRomexisServer;
import zendania.rmissl.CertificateInfo;
import zendania.rmissl.IKeystoreDataAccepter;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLClientSocketFactoryImpl;
import zendania.rmissl.RMISSLClientSocketFactoryNoSSLImpl;
import zendania.rmissl.RMISSLServerSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactoryImpl;
import zendania.rmissl.RMISSLStatus;
import zendania.ssl.CSRTools;
import zendania.ssl.CertificateServerValidationRejectedException;
import zendania.ssl.ClientCertificateRequestData;
import zendania.ssl.HandshakeListenerDebug;
import zendania.ssl.RomexisClientKeys;
import zendania.ssl.RomexisClientKeysException;

public class RMISSLClientFactory 
{
	public static final String RomexisType = "Romexis";
	public static final String MPRType 	   = "Mobile";
	public static final String ConfigType  = "Config";
	public static final String PlanLinkProxyType  = "planlinkproxy";
	public static final String DXLoaderType  = "DX loader";
	
	/**
	 * Used when the configuration port property is absent or not greater than 1.
	 */
	private static final int SERVER_CONFIGURATION_DEFAULT_PORT = 2099;
	/**
	 * Starts true, so SSL is assumed whenever the configuration server cannot be reached or its
	 * status call fails.
	 */
	private boolean m_isSSLEnabled = true;
	private boolean m_isInitialized = false;
	/**
	 * Null when the registry lookup failed; readSettingsFromRomexisServer then returns early and
	 * the defaults stay in place.
	 */
	IRomexisConfigServer m_ServerConfig;
	/**
	 * Replaced on every initClientCert call and null before the first one, so injectKeystoreData
	 * does nothing until then.
	 */
	private RomexisClientKeys m_RomexisClientKeys;
	/**
	 * When false, initClientCert skips the stored keystore and always goes on to request a new
	 * certificate.
	 */
	private boolean m_LoadKeyStore = true;

	/**
	 * Null if the server was unreachable or the status call threw, which makes createSSLRMI run
	 * certificate initialization.
	 */
	private RMISSLStatus m_sslStatus;
	
	// Client certificate is renewed automatically
	// within 180 days before its expiration date 
	private static final int CERTIFICATE_AUTO_RENEWAL_THRESHOLD_DAYS = 180;
	/**
	 * When true, the server certificate read from the keystore is installed instead of the one the
	 * server returns, and the validity check after a request is skipped; a secret from
	 * SecretFileReader clears it.
	 */
	private boolean useExternalServerCertificate = false;
	private X509Certificate serverCertificatePEM; 
	
	
	/**
	 * Only clientName is read, as the prefix of the generated client name.
	 */
	public static class Overrides
	{
		public String clientName = null;
	}
	
	
	public RMISSLClientFactory(final String host, boolean installSecurityManager) 
	{
		m_ServerConfig = getRomexisConfigServer(host, installSecurityManager);
		// The flag is false on a new instance, so settings are always read here.
		if (!m_isInitialized)
			readSettingsFromRomexisServer();
	}
	
	/**
	 * Initializes SSL
	 * @throws Exception
	 */
	public void createSSLRMI(List<Integer> nonSSLEncryptedPorts) throws Exception
	{
		createSSLRMI(null, nonSSLEncryptedPorts);
	}
	
	/**
	 * Initializes SSL
	 * @throws Exception
	 */
	public void createSSLRMI(Overrides overrides, List<Integer> nonSSLEncryptedPorts) throws Exception
	{
		// SSL key status 2 from the server triggers client certificate initialization
		if (m_isSSLEnabled && (m_sslStatus == null || 
				(m_sslStatus != null && m_sslStatus.getSSLKeyStatus() == 2))) 
		{
			// The status can be missing because the server was unreachable; certificate setup is
			// still attempted while SSL defaults to on.
			initClientCert(overrides);
		}
		final List<Integer> ignorePorts;
		// A null list means every port goes through the SSL client factory. A non-null list is
		// copied, so later changes to the caller's list do not alter the installed factory.
		if (nonSSLEncryptedPorts == null){
			ignorePorts = new ArrayList<>();
		}else{
			ignorePorts = new ArrayList<>(nonSSLEncryptedPorts);
		}
		
    	if (!m_isInitialized) {
    		RxLogWriter.LOG.debug("createSSLRMI: ssl configuration is not initialized, using defaults: " + m_isSSLEnabled);
    	}
    	// The flags go to both singletons before the factory is installed, so sockets made through
    	// it follow the current mode.
    	RMISSLClientSocketFactory.setSSLEnabled(m_isSSLEnabled);
    	RMISSLServerSocketFactory.setSSLEnabled(m_isSSLEnabled);
    	RMISSLClientSocketFactory.setInitialized(m_isInitialized);
    	RMISSLServerSocketFactory.setInitialized(m_isInitialized);
    	
    	setSocketFactoryInRMI(ignorePorts);
    	
		return;
	}
	public void injectKeystoreData(IKeystoreDataAccepter accepter) throws RomexisClientKeysException{
		// Does nothing before initClientCert has created the keys.
		if(accepter == null || m_RomexisClientKeys == null){
			return;
		}
		accepter.setData(m_RomexisClientKeys.getKeyStore(), RomexisClientKeys.getKeyStorePass());
	}
	protected void setSocketFactoryInRMI(final List<Integer> ignorePorts)
	
	{
		final RMISSLServerSocketFactory rmi_ssf = RMISSLServerSocketFactory.getInstance();
		final RMISSLClientSocketFactory rmi_clientsf = RMISSLClientSocketFactory.getInstance(); 
		try { 
			 		// The JVM-wide factory can be set only once; a later call returns here, so the
			 		// ignore ports passed first stay in effect.
			 		if(RMISocketFactory.getSocketFactory() != null){
		    					RxLogWriter.LOG.info(this.getClass().getCanonicalName() + 
		    							"::createSSLRMI: factory already defined");
		    					return;
			    	} 
					RMISocketFactory.setSocketFactory(new RMISocketFactory() {
						@Override
						public Socket createSocket(String host, int port) throws IOException 
		     			{
	     					String className = this.getClass().getCanonicalName();
	     					// An anonymous class has no canonical name, so the class name is used
	     					// for logging instead.
	     					if(className == null || className.compareTo("null") == 0){
	     						className = this.getClass().getName();
	     					}
	     					if(className == null || className.compareTo("null") == 0){
	     						className = this.getClass().toString();
	     					}
		     				// For example, with ignorePorts [1099], port 1099 gets a plain default
		     				// socket and every other port goes to the SSL client factory.
		     				for (Integer tmp_port: ignorePorts) {
		     					if ((tmp_port) == port) {
		     						RxLogWriter.LOG.debug(className + "::createSocket for " + port + " protocol: "+ RMISocketFactory.getDefaultSocketFactory());
		     						return RMISocketFactory.getDefaultSocketFactory().createSocket(host, port);
		     					}
		     				}
		     				RxLogWriter.LOG.debug(className + "::createSocket rmi_clientsf SSL  " + port + " protocol: "+ rmi_clientsf);
		     				return rmi_clientsf.createSocket(host, port);
		     			} // createSocket
						@Override
		     			public ServerSocket createServerSocket(int port) throws IOException 
		     			{
		    					RxLogWriter.LOG.debug("RomexisApp - RMISocketFactory:createServerSocket:port:" + port);
		     				// Server sockets ignore the port list and always use the SSL server
		     				// factory.
		     				return rmi_ssf.createServerSocket(port);
		     			} // createServerSocket
		     		});
		    	} catch (IOException e) {
		     		// The failure is only logged, and RMI keeps whatever factory it already had.
		     		RxLogWriter.LOG.debug(" RMISocketFactory.setSocketFactory failed");
		     		RxLogWriter.LOG.catching(e);
		    	} // try
	} // setSocketFactoryInRMI
	
	private IRomexisConfigServer getRomexisConfigServer(final String serverHost, final boolean installSecurityManager)
	{
		if(installSecurityManager) {
			RxTools.installSecurityManager();
		}
		
		try {
			final int configServerPorint = getServerConfigurationPort(); 
			RxLogWriter.LOG.debug("getting settings from romexis config server " + serverHost + ":" + configServerPorint);

			// A non-SSL factory is used because the SSL status is not known until this server is
			// reached.
			Registry registry = LocateRegistry.getRegistry(serverHost, configServerPorint,
					RMISSLClientSocketFactoryNoSSLImpl.getInstance());
			final IRomexisConfigServer lookedRomexisConfigServer = (IRomexisConfigServer)registry.lookup("RomexisConfigServer");
			return lookedRomexisConfigServer;
		}
		catch (final Exception e) {
			RxLogWriter.LOG.debug("Can't get RomexisConfigServer: " + e.getMessage());
			RxLogWriter.LOG.debug(e);
		}
		// Any lookup or connection failure yields null instead of an exception.
		return null;
	}

	/**
	 * Get RomexisConfigServer RMI port
	 */
	public static int getServerConfigurationPort(){

		int portToUse = SERVER_CONFIGURATION_DEFAULT_PORT;
		Integer configPort = RxProperties.getIntProperty(RxProperties.KEY_N_SERVER_CONFIGURATION_PORT);
		// For example, property 3099 gives 3099, while 1, 0 or an absent property gives 2099.
		if(configPort != null && configPort > 1){
			portToUse = configPort;
		}
		return portToUse;
	}

	public IRomexisConfigServer getConfigServer(){
		return m_ServerConfig;
	}
	
	public RomexisClientKeys getRomexisClientKeys()
	{
		return m_RomexisClientKeys;
	}
	
	private void readSettingsFromRomexisServer()
	{
		if (m_ServerConfig==null){
			RxLogWriter.LOG.debug("readSettingsFromRomexisServer failed: romexis configuration server not found");
			return;
		}
			
		// Each setting is read in its own try block, so a failed SSL status call does not stop the
		// notification setting.
		try {
			m_sslStatus = (RMISSLStatus) m_ServerConfig.getSSLStatus();
			// Status is applied only once; after initialization, later reads keep the existing
			// flag.
			if (m_sslStatus != null && !m_isInitialized){
				if (m_sslStatus.isSSLEnabled() == false) {
													m_isSSLEnabled = false;
													RxLogWriter.LOG.debug("got SSL status: 0 SSL DISABLED");
				}
				else {
													m_isSSLEnabled = true;
													RxLogWriter.LOG.debug("got SSL status: 1 SSL ENABLED");
				}
				m_isInitialized = true;
			}
    	} catch (final Exception e) {
    		RxLogWriter.LOG.debug(e);
    	}
		try {
			final Integer val = (Integer) m_ServerConfig.getServerConstantsServerSideNotificationsEnabled();
			// Null and nonzero values enable notifications. For example, null is stored as 1, 0 as
			// 0 and 5 as 5.
			if(val!=null && val==0){
			 	RxLogWriter.LOG.debug("got status: " + val + " Server Side Notifications disabled");
			 	RxProperties.setProperty(RxProperties.KEY_N_NOTIFICATIONS_ENABLED,val);
			 } else {
				RxLogWriter.LOG.debug("got status : " + val + " Server Side Notifications enabled");
			 	RxProperties.setProperty(RxProperties.KEY_N_NOTIFICATIONS_ENABLED,val!=null?val:1);
			 }
		} catch (final Exception e) {
			RxLogWriter.LOG.debug(e);
		}
		
	}
	
	public void initClientCert(Overrides overrides) throws Exception
	{
		
		// The time suffix makes each call's name different. For example, override "Viewer" at
		// 14:03:07.125 gives "Viewer_14_03_07_125".
		final String pattern = "HH_mm_ss_SSS";
		SimpleDateFormat simpleDateFormat = 
		           new SimpleDateFormat(pattern);
		final String date = simpleDateFormat.format(new Date());
		
		String clientname = "Romexis_" + date;
		if(overrides != null && overrides.clientName != null){
			clientname = overrides.clientName + "_" + date;
		}
		
		// The key store must be prepared before KeyVault.getClientSSLKeyStore is read below.
		KeyVault.initClientSSLKeyStore();
		
		m_RomexisClientKeys = new RomexisClientKeys();
		final Optional<String> optionalName = Optional.of(RxTools.getHostName());
		m_RomexisClientKeys.setName(CSRTools.createName( optionalName.orElse(RxTools.getClientName()), clientname));
		final String ip = RxTools.getClientIP();
		final String mac = RxTools.getClientMacAddress();
		RxLogWriter.LOG.debug("CLIENT ip:" + ip + ", mac: " + mac);
		boolean bok = false;
		if(m_LoadKeyStore) {
			// bok stays false when loading is disabled, which leads to a full new certificate
			// request.
			bok = m_RomexisClientKeys.initFromKeyStore( KeyVault.getClientSSLKeyStore(), 
															RomexisClientKeys.getKeyStorePass());
	
			serverCertificatePEM = m_RomexisClientKeys.readServerCertificate();
			// A server certificate found in the keystore is pinned and saved at once, so later
			// requests keep it instead of the server's.
			if(serverCertificatePEM != null){
				useExternalServerCertificate = true;
				m_RomexisClientKeys.setServerCertificate(serverCertificatePEM);
				m_RomexisClientKeys.updateKeystore();
				m_RomexisClientKeys.saveClientKeystore();
			}
			String secretConst = SecretFileReader.getSecret();
			
			// A configured secret undoes the pinning, and the server-supplied certificate is used
			// from then on.
			if(secretConst != null) {
				useExternalServerCertificate = false;
				
			}
		}
		if(bok) {
			RxLogWriter.LOG.debug( "RMISSLFactory loaded client certificate keystore ok");
			final X509Certificate cert = m_RomexisClientKeys.getCertificate();
			final CertificateInfo info = new CertificateInfo(cert.getNotAfter(), cert.getSerialNumber().toString(), "");
			final int daysValid = info.checkHowManyDaysCertificateIsValid();
			RxLogWriter.LOG.info("Client certificate expires after " + daysValid + " day(s)");
			// For example, -3 days is only logged, 90 days triggers renewal and 200 days does
			// nothing.
			if(daysValid < 0){
				RxLogWriter.LOG.info("Certificate has expired");
			}else if(daysValid < CERTIFICATE_AUTO_RENEWAL_THRESHOLD_DAYS){
				RxLogWriter.LOG.debug("Submit certificate auto-renewal request");
				requestNewClientCert(true);
			}
		} // if(bok)
		else {
			RxLogWriter.LOG.debug( "RMISSLFactory client certificate keystore is missing, creating a new keystore");
			requestNewClientCert(false);
		} // else
		
		// Both factories get the final keystore, which is either loaded, renewed or newly issued.
		RMISSLClientSocketFactoryImpl.getInstance().setData(m_RomexisClientKeys.getKeyStore(), 
															RomexisClientKeys.getKeyStorePass());
		
		RMISSLServerSocketFactoryImpl.getInstance().setData(m_RomexisClientKeys.getKeyStore(), 
															RomexisClientKeys.getKeyStorePass());
		
		// Certificate setup forces SSL on, even if the server reported it disabled.
		m_isSSLEnabled = true;
		m_isInitialized = true;
				
	}   // initClientCert
	
	/**
	 * Request new certificate from server
	 * Or renew client's certificate by submitting certificate signing request
	 * @param isAutoRenewalRequest true for certificate auto-renewal request
	 * @throws Exception
	 */
	void requestNewClientCert(boolean isAutoRenewalRequest) throws Exception
	{
		// New keys if we don't have a certificate keystore,
		// otherwise only a new CSR for auto-renewal
		if(!isAutoRenewalRequest) {
			RxLogWriter.LOG.debug("Request new client cert");
			// A full request generates new keys; renewal below keeps the keys and only creates a
			// new CSR.
			m_RomexisClientKeys.init(KeyVault.getClientSSLKeyInstance());
		}
		else {
			RxLogWriter.LOG.debug("Request client cert auto-renewal");
			m_RomexisClientKeys.createCSR();
		}
		final ClientCertificateRequestData reqCSR = new ClientCertificateRequestData();
		ClientCertificateRequestData respCSR = null;
		
		try {
			reqCSR.setClientIpAddress(RxTools.getClientIP());
			reqCSR.setClientMacAddress(RxTools.getClientMacAddress());
			reqCSR.setClientName(RxTools.getClientName());
			// Renewal sends the current certificate so the server can link it to the new one.
			if(isAutoRenewalRequest)
				// Send the existing client certificate for auto-renewal
				reqCSR.setClientCert(m_RomexisClientKeys.getCertificate().getEncoded());
			
			RxLogWriter.LOG.debug("submitSigningRequest:");
			
			String secretConst = SecretFileReader.getSecret();
			
			if(secretConst != null) {
				
				// The secret goes with the request and also turns off external certificate
				// pinning.
				reqCSR.setSecret(secretConst);
				useExternalServerCertificate = false;
				
			}
		// A cached signed CSR skips the signing call, and only the certificate fetch is repeated.
		if( m_RomexisClientKeys.getSignedCSR() == null)
			{
				reqCSR.setRequest( m_RomexisClientKeys.getCSR().getEncoded());
				
				respCSR = m_ServerConfig.submitSigningRequest(reqCSR);
				
	
				// The signed CSR is stored before fetching, so a failed fetch can be retried
				// without signing again.
				m_RomexisClientKeys.setSignedCSR( respCSR.getSignedRequest());	
				
			}
		else {
			respCSR = new ClientCertificateRequestData(reqCSR);
			// do the fetchClientCertificate part
			
			respCSR.setSignedRequest( m_RomexisClientKeys.getSignedCSR().getEncoded());
		}
		
		ClientCertificateRequestData respCert = null;
		RxLogWriter.LOG.debug("fetchClientCertificate:");
		respCert = m_ServerConfig.fetchClientCertificate(respCSR);
		final X509Certificate clientSert = CSRTools.toCertificate( respCert.getClientCert());
		final X509Certificate serverSert = CSRTools.toCertificate( respCert.getServerCert());
		
		RxLogWriter.LOG.debug("Got sertificate from server:");
		
		// The new client certificate replaces the old one, and the server certificate comes from
		// the pinned copy or the response.
		m_RomexisClientKeys.setCertificate(clientSert);
		if(useExternalServerCertificate) {
			m_RomexisClientKeys.setServerCertificate( serverCertificatePEM);
		}
		else {
			m_RomexisClientKeys.setServerCertificate( serverSert);
		}
			
		// The keystore is saved before validation, so the new certificate persists even if it
		// fails the check.
		m_RomexisClientKeys.updateKeystore();
		m_RomexisClientKeys.saveClientKeystore();
		
		if(m_RomexisClientKeys.isAllValid() || useExternalServerCertificate)	// don't check if using external server certificate
			{
			RxLogWriter.LOG.debug("client new certificate is verified");
			// The CSR and keys are removed only after validation passes or while pinning is
			// active, and the result is saved again.
			m_RomexisClientKeys.deleteCSRAndkeys(KeyVault.getClientSSLKeyInstance());
			m_RomexisClientKeys.saveClientKeystore();
			}	
		
		// Only the client factory is updated here; initClientCert also updates the server factory
		// after it calls this method.
		RMISSLClientSocketFactoryImpl.getInstance().setData(m_RomexisClientKeys.getKeyStore(), 
																	RomexisClientKeys.getKeyStorePass());
		m_isSSLEnabled = true;
		m_isInitialized = true;
		}
		catch(final Exception e){
			throw e;	// let someone else worry
		}
		
	}
	
	public boolean isSSLEnabled()
	{
			return m_isSSLEnabled;
	}
	
	public boolean verifyRomexisSSLConnection(boolean bRequestNewCerts, final String host, final String portnum) throws Exception
	{
		
		if(!m_isSSLEnabled) {
			// With SSL off there is nothing to verify, so the connection counts as valid.
			return true;
		}
		final RMISSLClientSocketFactoryImpl rmi_clientsf =  RMISSLClientSocketFactoryImpl.getInstance();
		int port = Integer.parseInt (portnum);
		SSLSocket dataSocket = null;
		
		try {
			rmi_clientsf.printInfo();
			dataSocket = (SSLSocket) rmi_clientsf.createSocket(host, port);
			dataSocket.addHandshakeCompletedListener(new HandshakeListenerDebug());
			dataSocket.setUseClientMode(true);
					// Client authentication is required, so the handshake also tests the client
					// certificate.
					dataSocket.setNeedClientAuth(true);
			RxLogWriter.LOG.debug("verifySSLConnection SSL handshake "+ " server: " + host + ":" + port);
			dataSocket.startHandshake();
			// The probe socket is closed before the registry lookup, which opens its own
			// connections through the same factory.
			dataSocket.close();
			
			RxLogWriter.LOG.debug("verifySSLConnection: certificate is trusted");
						// A successful lookup and version call show the RMI service works over SSL
						// as well as the raw handshake.
						Registry registry = LocateRegistry.getRegistry(host, port, rmi_clientsf);
				IRomexisServer srv = (IRomexisServer)registry.lookup("RomexisServer");
				if (srv != null) {
					String ver = srv.getServerVersion();
					RxLogWriter.LOG.debug("verifySSLConnection: IRomexisServer is " + ver);
				  return true;
				}
		} 
		catch ( ConnectException com) {
			// An unreachable server is passed on at once, with no certificate request.
			throw com;
		}
		catch ( SSLHandshakeException risk) {
			RxLogWriter.LOG.error(risk);
			
			// A rejected pinned certificate returns false without a retry; other handshake
			// failures fall through to the certificate request.
			if(risk.getCause() != null 
					&& risk.getCause().getCause() instanceof CertificateServerValidationRejectedException
					&& useExternalServerCertificate) {
				// if using external (good) server certificate we don't try anything
				return false;
			}
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			// With retry off, a general failure is thrown; with retry on, it falls through to the
			// request below.
			if(! bRequestNewCerts) {
				throw e;
			}
		}
		finally {	if (dataSocket != null){
					dataSocket.close();
					dataSocket = null;
			}
	} // finally
		if(bRequestNewCerts) {
			requestNewClientCert(false);
			// The retry passes false, so recursion stops after one new certificate request.
			return verifyRomexisSSLConnection(false, host, portnum);
		}
		else {
		return false;
		}
	} // verifyRomexisSSLConnection
	
} // RMISSLClientFactory
