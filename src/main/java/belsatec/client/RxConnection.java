/*
 * Opens a client connection to the remote server object over RMI, using the client socket factory
 * from RMISSLClientSocketFactory, then gets a per-client session and has that session connect its
 * database. The constructor does all the connecting, so a caller either gets a built object or an
 * Exception whose message starts with a category label. The other methods pass license, session
 * and PmBridge port calls to the stored server or session. Most of them log failures and return 0,
 * an empty string, null or false instead of throwing. close releases the session, after which
 * isConnected reports false.
 */
package belsatec.client;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.SignatureException;
import java.util.LinkedList;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import ralradex.tools.RxLogWriter;
import ralradex.types.PmBridgeDynPort;

import zendania.iserver.IRomexisServer;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.ssl.CertificateValidator;

import solmetra.types.CLicenseInfo;
import solmetra.types.LicenseUser;

//***This class is used for clients to connect to a Romexis Server object   

public class RxConnection
{
	/**
	 * Remote server stub found in the registry, set once in the constructor and used by the
	 * license and PmBridge port calls.
	 */
	private IRomexisServer	m_Server;
	/**
	 * Session handed out for this client name; it stays null if the server returned none and is
	 * cleared by a successful close.
	 */
	private IRomexisSession	m_Session;
	
	// Constructor
	public RxConnection( String host, String port, String clientName ) throws Exception
	{
		// A non-null errorMsg at the end is what makes the constructor throw; lastException
		// supplies the cause for the typed branches.
		String errorMsg = null;
		Exception lastException = null;
		
		try
		{
			RxLogWriter.LOG.info("Server: " + host + "  Port: " + port);

			try
			{
				// The port string is parsed here, so a non-numeric port throws
				// NumberFormatException and is handled through the catch below.
				Registry registry = LocateRegistry.getRegistry(
						host, Integer.valueOf(port).intValue(),
						RMISSLClientSocketFactory.getInstance());

				if (registry != null)
				{
					m_Server = (IRomexisServer)registry.lookup("RomexisServer");
				}
			}
			catch (Exception ex)
			{
				// Any registry or lookup failure is mapped through
				// CertificateValidator.getException and the result is rethrown, so the outer
				// branches see that exception rather than necessarily the original one.
				Exception e = CertificateValidator.getException(ex);
				e.printStackTrace();
				RxLogWriter.LOG.error("RomexisSession::RomexisSession()  exception:" + e.getMessage());
				
				throw e;
			}

			m_Session = m_Server.getSession( clientName );
			if (m_Session != null)
			{
				m_Session.connectDB();
			}
			else
			{
				RxLogWriter.LOG.debug("RomexisSession::RomexisSession()  m_Session is null");
			}
		}
		catch (SSLHandshakeException ex)
		{
			RxLogWriter.writeAllStackTraces();
			errorMsg = "SSLHandshakeException error\n" + ex.getMessage() ;
			lastException = ex;
		}
		catch (SignatureException ex)
		{
			RxLogWriter.writeAllStackTraces();
			errorMsg = "SignatureException error\n" + ex.getMessage();
			lastException = ex;
		}
		catch (RemoteException ex)
		{
			RxLogWriter.writeAllStackTraces();
			errorMsg = "Network error\n" + ex.getMessage();
			lastException = ex;
		}
		catch (IOException ex)
		{
			RxLogWriter.writeAllStackTraces();
			errorMsg = "I/O Error or invalid configuration parameters\n" + ex.getMessage();
			lastException = ex;
		}
		catch (NotBoundException ex)
		{
			RxLogWriter.writeAllStackTraces();
			errorMsg = "Server isn't registered\n" + ex.getMessage();
			lastException = ex;
		}
		catch (Throwable ex)
		{
			RxLogWriter.LOG.info(ex.toString());
			RxLogWriter.LOG.catching(ex);
			RxLogWriter.writeAllStackTraces();
			errorMsg = ex.getMessage();
		}
		
		if (errorMsg != null)
		{
			if (lastException != null)
			{
				// The cause is the original exception's own cause, not the exception itself: a
				// RemoteException wrapping a ConnectException yields message "Network error\n..."
				// with the ConnectException as cause.
				throw new Exception(errorMsg, lastException.getCause());
			}
			throw new Exception(errorMsg);
		}
	}

	public void close()
	{
		if (m_Session != null)
		{
			try
			{
				m_Session.closeConnection();
				// Cleared only after closeConnection returns normally, so a failed close leaves
				// the session set and isConnected true.
				m_Session = null;
			}
			catch (Exception ex)
			{
				RxLogWriter.LOG.info("Failed to close connection\n" + ex);
			}
		}
	}

	public IRomexisSession getSession()
	{
		return( m_Session );
	}

	/**
	 * Any failure, including a null session, is logged and gives 0, so 0 is also what a failed
	 * call returns.
	 */
	public int getLicenseNumber()
	{
		try
		{
			return( m_Session.getLicenseNumber() );
		} catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
			RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
	
		return 0; 
	}
	
	/**
	 * Like getLicenseNumber, this and the next two getters log failures and return an empty
	 * string.
	 */
	public String getLicenseOwnerEmail()
	{
		try
		{
			return( m_Session.getLicenseOwnerEmail() );
		} catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
			RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
	
		return "";
	}
	
	public String getLicenseOwnerName()
	{
		try
		{
			return( m_Session.getLicenseOwnerName() );
		} catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
			RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
		
		return "";
	}
	
	public String getActivationKey()
	{
		try
		{
			return( m_Session.getActivationKey() );
		} catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
			RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
		
		return "";
	}
	
	/**
	 * Unlike the getters, this and reloadLicense pass failures on to the caller.
	 */
	public void initTrialPeriod() throws Exception 
	{
		m_Session.initTrialPeriod();
	}

	public void reloadLicense() throws Exception 
	{
		m_Server.reloadLicense();
	}

    public CLicenseInfo getLicenseInformation()
    {
    	try
    	{
    		// A failed call or a failed cast to CLicenseInfo is logged and gives null.
    		return (CLicenseInfo) m_Server.getLicenseInformation();
    	}
    	catch (Exception ex)
    	{
			RxLogWriter.LOG.catching( ex );
    	}
    	
    	return null;
    }
	
	
	/**
	 * Returns false both when the server answers false and when the call throws.
	 */
	public boolean dropSession( LicenseUser licUser )
	{
		try
		{
			return( m_Server.dropSession(licUser) );
		} catch (Exception ex)
		{
			RxLogWriter.LOG.catching( ex );
		}
		
		return false;
	}

	/**
	 * The server call's failures are logged, not thrown, and leave port at 0, so 0 also means the
	 * call failed.
	 */
	public int getFreePmBridgePort( final int BasePort, String ComputerName, 
									final int MaxPorts, Set<Integer> portSet ) throws Exception
	{
		int port=0;
		try
		{
			port = m_Server.getFreePmBridgePort( BasePort, ComputerName, MaxPorts, portSet );
		} catch (Exception ex)
		{
			RxLogWriter.LOG.catching( ex );
		}
		
		return port;
	}

	public void deletePmBridgePort( int port ) throws Exception
	{
		m_Server.releasePmBridgePort( port );
	}
	
	public LinkedList<PmBridgeDynPort> getPortMap() throws Exception
	{
		try
		{
			return( (LinkedList<PmBridgeDynPort>) m_Server.getPortMap() );
		} catch (Exception ex)
		{
			RxLogWriter.LOG.catching( ex );
		}
		
		return null;
	}

    public void clearPmBridgePortMap() throws Exception 
    {
		try
		{
			m_Server.clearPmBridgePortMap();
		} catch (Exception ex)
		{
			RxLogWriter.LOG.catching( ex );
		}
    }

	/**
	 * True only after a constructor that obtained a session and before a successful close.
	 */
	public boolean isConnected()
	{
		return( (m_Session!=null) && (m_Server!=null) );
	}

	public IRomexisServer getRomexisServer()
	{
		return m_Server;
	}
}
