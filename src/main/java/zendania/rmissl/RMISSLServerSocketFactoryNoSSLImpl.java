/*
 * Serves plain, unencrypted ServerSockets for RMI when the base class has SSL turned off. Its
 * singleton and the cached JVM default ServerSocketFactory are static. Both are created lazily in
 * methods synchronized on this class's monitor, not on m_Lock. The base getInstance calls
 * getInstance here while holding m_Lock. Each createServerSocket overload forwards to the default
 * factory, and the one-argument form, used by RMI, fixes the backlog at 500.
 */
package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ServerSocketFactory;

import ralradex.tools.RxLogWriter;

/**
 * This ServerSocketFactory creates normal ServerSocket.
 */
public class RMISSLServerSocketFactoryNoSSLImpl extends RMISSLServerSocketFactory implements RMIServerSocketFactory, Serializable
{

    private static final long serialVersionUID = -4165682267946516789L;
    /**
     * Filled on the first getSocketFactory call and reused afterwards.
     */
    static ServerSocketFactory m_ssf = null;

    /**
     * Created at most once by getInstance; the constructor is protected so instances come from
     * there.
     */
    private static RMISSLServerSocketFactoryNoSSLImpl m_rmissf = null;
    
    //Singleton
    protected RMISSLServerSocketFactoryNoSSLImpl(){}

    /**
     * returns Singleton object.
     * @return 
     */
    public synchronized static RMISSLServerSocketFactoryNoSSLImpl getInstance()
    {
        if (m_rmissf == null)
        {
            m_rmissf = new RMISSLServerSocketFactoryNoSSLImpl();
        }
        return m_rmissf;
    }

    /**
     * returns the default (plain) ServerSocketFactory.
     * @return 
     */
    private synchronized static ServerSocketFactory getSocketFactory()
    {
        // Caches the JVM's default factory, which creates ordinary unencrypted server sockets.
        if(m_ssf==null)
            m_ssf = ServerSocketFactory.getDefault();
        return m_ssf;
    }

    @Override
    public int hashCode() {
        // Uses only static state and the class, so every instance has the same hash while the SSL
        // flag is unchanged.
        return
            this.getClass().hashCode()
            + (m_SSLEnabled == true ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode())
            + (m_ssf == null ? 0 : m_ssf.hashCode());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        // After this type check the remaining tests read only static fields shared by both
        // objects, so any two instances of this class are equal.
        if(!(obj instanceof RMISSLServerSocketFactoryNoSSLImpl))
            return false;
        
        RMISSLServerSocketFactoryNoSSLImpl objF = (RMISSLServerSocketFactoryNoSSLImpl)obj;
        if(isSSLEnabled()!=m_SSLEnabled )
            return false;
        if(m_ssf!=null && m_ssf!=null)
            if(!m_ssf.equals(m_ssf))
                return false;
        
        return true;
    }
    @Override
    public boolean canEqual(Object obj)
    {
        // Accepts only this class and its subclasses, matching the type check in equals.
        if(obj instanceof RMISSLServerSocketFactoryNoSSLImpl)
             return true;
        return false;
    }
    
    /**
     * Attempt to create a server socket that listens for incoming
     * plain (non-SSL) connections.
     *
     * @param port the specified port
     * @return the created socket
     * @throws IOException if socket creation failed.
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException
    {
        // Same fixed backlog as the TLS factory, so both modes queue up to 500 pending
        // connections.
        int backlog = 500;
        ServerSocketFactory ssf = getSocketFactory();
        if(ssf==null)
            RxLogWriter.LOG.debug("RMISSLServerSocketFactoryNoSSLImpl::createServerSocket, ssf is null "+this);
        ServerSocket socket = ssf.createServerSocket(port, backlog);
        return socket;
    }

    /**
     * Same as the one-argument form, but with the caller's backlog.
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {

        ServerSocketFactory ssf = getSocketFactory();
        if(ssf==null)
            RxLogWriter.LOG.debug("RMISSLServerSocketFactoryNoSSLImpl::createServerSocket, ssf is null "+this);
        ServerSocket socket = ssf.createServerSocket(port, backlog);
        return socket;
    }

    /**
     * Binds to the given local address; a port of 0 lets the system pick one.
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {

        ServerSocketFactory ssf = getSocketFactory();
        if(ssf==null)
            RxLogWriter.LOG.debug("RMISSLServerSocketFactoryNoSSLImpl::createServerSocket, ssf is null "+this);
        ServerSocket socket = ssf.createServerSocket(port, backlog, bindAddr);
        return socket;
    }
}
