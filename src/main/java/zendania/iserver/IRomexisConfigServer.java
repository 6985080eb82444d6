/*
 * Remote interface of a configuration server that reports SSL status and issues client
 * certificates. A client submits a signing request and later fetches its certificate; both calls
 * exchange ClientCertificateRequestData and can be rejected with ClientValidationException.
 * Results typed Object must be cast by the caller to whatever concrete type the server returns.
 */
package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;

import zendania.ssl.ClientCertificateRequestData;
import zendania.ssl.ClientValidationException;

public interface IRomexisConfigServer extends Remote
{
	/**
	 * Lookup name and default port; 2099 differs from the main server interface's default of 1099,
	 * so the two defaults do not collide on one host.
	 */
	public static final String RX_CONFIG_SERVER_NAME = "RomexisConfigServer";
	public static final int RX_CONFIG_SERVER_DEFAULT_RMI_PORT = 2099;

	/**
	 * @return SSLStatus object
	 */
	public abstract Object getSSLStatus() throws RemoteException;

	/**
	 * Are server side notifications enabled?
	 */
	public Object getServerConstantsServerSideNotificationsEnabled() throws RemoteException;


	/**
	 * Submit a signing request to the Config Server.
	 */
	public ClientCertificateRequestData submitSigningRequest(ClientCertificateRequestData request) throws RemoteException, ClientValidationException;

	/**
	 * Get a certificate for this client
	 */
	public ClientCertificateRequestData fetchClientCertificate(ClientCertificateRequestData request) throws ClientValidationException, RemoteException, KeyVaultNotAccessibleException, KeyNotFoundException;
}
