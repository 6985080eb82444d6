/*
 * Picks, on each call, the server socket factory RMI uses: a TLS factory when the static SSL flag
 * is set, and a plain-socket factory when it is not. Both choices are singletons from the
 * subclasses, so this class mostly reads the flag and forwards the call. setSSLEnabled writes the
 * flag under m_Lock, and getInstance and createServerSocket read it under the same lock. A change
 * therefore takes effect on the next call. The initialized flag is separate and is guarded by the
 * class monitor instead of m_Lock.
 */
package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import ralradex.tools.RxLogWriter;

public class RMISSLServerSocketFactory implements RMIServerSocketFactory, Serializable {

    public static final long serialVersionUID = -5165682267946513789L;

    /**
     * Defaults to true, so the TLS factory is chosen until setSSLEnabled(false) is called.
     */
    protected static boolean m_SSLEnabled = true;
    protected static boolean m_Initialized = false;
    /**
     * Records that setSSLEnabled has run at least once; it is used only to log a second call that
     * changes the value.
     */
    protected static boolean m_SSLEnabledSet = false;
    
    /**
     * Package-visible so the subclasses synchronize on the same object when they build or read
     * their shared static state.
     */
    static Object m_Lock = new Object();
    //Singleton
    protected RMISSLServerSocketFactory() {
    }

    public static void setSSLEnabled(boolean enabled) {
        // A conflicting second call is only logged; the new value still overwrites the old one
        // below.
        if(m_SSLEnabledSet && (m_SSLEnabled != enabled)) {
            RxLogWriter.LOG.debug("RMISSLServerSocketFactory::setSSLEnabled - already set! before: "+m_SSLEnabled+", now :"+enabled);
        }
        synchronized(m_Lock){
            m_SSLEnabled = enabled;
            m_SSLEnabledSet = true;
        }
    }   
    
    /**
     * Synchronizes on the class monitor, not m_Lock, so this flag and the SSL flag are not updated
     * atomically together.
     */
    public static synchronized void setInitialized(boolean val){
        m_Initialized=val;
    }

    public static RMISSLServerSocketFactory getInstance() {
        synchronized(m_Lock){
            if (m_SSLEnabled) {
                return RMISSLServerSocketFactoryImpl.getInstance();
            } else {
                return RMISSLServerSocketFactoryNoSSLImpl.getInstance();
            }
        }
    }

    /**
     * Returns a server socket impl.<br>
     * Socket implementation is SSL or plain socket implementation as
     * it was enabled by default.<br>
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Delegates through the singleton chosen by the current flag, so two calls can produce
        // different socket types if the flag changes between them.
        synchronized(m_Lock){
            if (m_SSLEnabled) {
                return RMISSLServerSocketFactoryImpl.getInstance().createServerSocket(port);
            } else {
                return RMISSLServerSocketFactoryNoSSLImpl.getInstance().createServerSocket(port);
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines the class hash with the static flag, so the hash of an existing instance
        // changes when setSSLEnabled flips the flag.
        int hashcode =
                getClass().hashCode()
                + (m_SSLEnabled == true ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode());
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Instances of either subclass never equal a base-class instance; any other instance of
        // this type or a further subclass does.
        if (obj instanceof RMISSLServerSocketFactoryImpl) {
            return false;
        }
        if (obj instanceof RMISSLServerSocketFactoryNoSSLImpl) {
            return false;
        }
        if (!(obj instanceof RMISSLServerSocketFactory)) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors equals: true only for this type and subclasses other than the two implementations.
     */
    public boolean canEqual(Object obj) {
        if(obj instanceof RMISSLServerSocketFactoryImpl)
            return false;
        if(obj instanceof RMISSLServerSocketFactoryNoSSLImpl)
            return false;
        return (obj instanceof RMISSLServerSocketFactory);
    }
    
    public static boolean isSSLEnabled() {
        synchronized(m_Lock){
            return m_SSLEnabled;
        }
    }
    
    public static synchronized boolean isInitialized(){
        return m_Initialized;
    }
}
