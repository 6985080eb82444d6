/*
 * Builds and serves TLS server sockets for RMI, restricted to TLSv1.2 and requiring client
 * certificates. The static singleton m_rmissf, SSLContext ctx and server socket factory m_ssf are
 * shared by all instances. setData must succeed before sockets are requested, because the create
 * methods need the factory it stores. setData, under m_Lock, makes a TrustManagerFactory from the
 * server keystore and wraps it with a CertificateValidator from the client keystore in an
 * SSLTrustManager. It also makes a KeyManagerFactory from the client keystore, initialises ctx
 * with both, and stores ctx's server socket factory. The outcome is recorded in m_SSLStatus.
 */
package zendania.rmissl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ralradex.tools.RxLogWriter;

import zendania.ssl.CSRTools;
import zendania.ssl.CertificateValidator;
import zendania.ssl.SSLTrustManager;

/**
 * RMI server socket factory that creates TLS server sockets requiring
 * client authentication. Keys and trusted certificates are supplied
 * through setData().
 */
public class RMISSLServerSocketFactoryImpl extends RMISSLServerSocketFactory {
    
    public static final long serialVersionUID = -3165682267946517854L;
    
    /**
     * A one-element array passed to setEnabledProtocols, so every socket made here negotiates only
     * TLSv1.2, the same protocol getProtocol requests for the context.
     */
    private static final String[] m_TLS = new String[]{"TLSv1.2"};
    /** The implementing SLL SocketFactory. */
    private static SSLServerSocketFactory m_ssf = null;
    /** The context. */
    private static SSLContext ctx = null;
    /** switched on/off to show output for development/test */
    private static final boolean DEBUG = true;
    /** Internal RMI SSL Socket Factory. */
    private static RMISSLServerSocketFactoryImpl m_rmissf = null;
    /** Store Auth status bits . */
    RMISSLStatus m_SSLStatus;
    /**
     * Replaced on every setData by updateValidators, built from the client keystore and its
     * password.
     */
    private CertificateValidator m_CertificateValidator;

    /**
     * Initialised from the server keystore; its trust managers are what m_TrustManager wraps.
     */
    private TrustManagerFactory m_tmf;

    /**
     * The only trust manager handed to ctx.init, so every handshake through ctx is checked by it.
     */
    private SSLTrustManager m_TrustManager;
    /**
     * Created once, then re-initialised with the new keystore and password on each setData.
     */
    private KeyManagerFactory m_kmf;

    /**
     * Use getInstance() to obtain the shared instance.
     */
    public RMISSLServerSocketFactoryImpl() {
        RxLogWriter.LOG.trace("RMISSLServerSocketFactoryImpl: created: " + this);
        // Each instance owns its status object; only the one setData was called on reflects the
        // key load result.
        m_SSLStatus = new RMISSLStatus();

    }

    /**
     * returns Singleton object.
     *
     * @return the SSLServerSocketFactory.
     */
    public static RMISSLServerSocketFactoryImpl getInstance() {
        // Uses the same m_Lock as the base getInstance, which calls this while already holding it;
        // Java monitors are reentrant, so that nesting is allowed.
        synchronized(m_Lock){
            if (m_rmissf == null) {
                m_rmissf = new RMISSLServerSocketFactoryImpl();
            }
            return m_rmissf;
        }    
    }

    /**
     * Returns the factory stored by the last successful createSocketFactory, or null before one
     * has succeeded.
     */
    private static SSLServerSocketFactory getSSLSocketFactory(){
        synchronized(m_Lock)
        {
            return m_ssf;
        }
    }

    @Override
    public int hashCode() {
        // Built only from static state and the class, so all instances share one hash value while
        // that state is unchanged; m_TLS contributes its identity hash.
        return
            getClass().hashCode()
            + (m_SSLEnabled == true ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode())
            + (m_ssf == null ? 0 : m_ssf.hashCode())
            + (ctx == null ? 0 : ctx.hashCode())
            + (m_TLS == null ? 0 : m_TLS.hashCode());
    }

    @Override
    final public boolean equals(Object obj) {
        if(obj==null)
            return false;
        if (obj == this)
            return true;
        if(obj instanceof RMISSLServerSocketFactoryImpl)
        {
            RMISSLServerSocketFactoryImpl objF = (RMISSLServerSocketFactoryImpl)obj;
            // Every value checked here is static and shared by both objects, so any two instances
            // of this class compare equal; null and other types do not.
            if(this.isSSLEnabled()!=m_SSLEnabled )
                return false;
            if(m_ssf!=null)
                if(!m_ssf.equals(m_ssf))
                    return false;
            if(m_rmissf!=null)
                if(!m_rmissf.equals(m_rmissf))
                    return false;
            if(ctx!=null)
                if(!ctx.equals(ctx))
                    return false;
            return true;
            }
        return false;
    }

    @Override
    public boolean canEqual(Object obj)
    {
        if(obj instanceof RMISSLServerSocketFactoryImpl)
             return true;
        return false;
    }

    private boolean createSocketFactory(KeyStore keyStoreClients, String password, KeyStore keyStoreServer) {
        boolean bok = true;
        // The whole rebuild holds m_Lock, so a concurrent createServerSocket sees either the old
        // m_ssf or the new one, never a half-built context.
        synchronized(m_Lock)
        {
            RxLogWriter.LOG.trace("RMISSLServerSocketFactoryImp::createSocketFactory " + this);
            RxLogWriter.LOG.trace("RMISSLServerSocketFactoryImp: keystore:" + keyStoreClients);
            try {
                    // A new TrustManagerFactory on each call, trusting the certificates in the
                    // server keystore.
                    m_tmf = TrustManagerFactory.getInstance(getAlgorithm());
                    m_tmf.init(keyStoreServer);

                    // Must follow m_tmf.init, because updateValidators reads
                    // m_tmf.getTrustManagers().
                    updateValidators(keyStoreClients, password);
                    if (m_kmf == null) {
                    	m_kmf = KeyManagerFactory.getInstance(getAlgorithm());
                    }
                    // A null password throws here via toCharArray and ends in the catch below with
                    // a false result.
                    m_kmf.init(keyStoreClients, password.toCharArray());

                    RxLogWriter.LOG.debug("Server SSL socket factory using specified key");

                    // The context is created once and re-initialised below with the new key and
                    // trust managers on every call.
                    if (ctx == null) {
                        ctx = SSLContext.getInstance(getProtocol());
                    }
                    m_TrustManager.printInfo();

                       TrustManager[] tms =
                           new TrustManager[]{m_TrustManager};
                       // The null SecureRandom makes the context use its default source of
                       // randomness.
                       ctx.init(m_kmf.getKeyManagers(), tms, null);


                    m_ssf = ctx.getServerSocketFactory();
                        
                    // If getInstance has not yet created the singleton, the instance being
                    // configured becomes it.
                    if (m_rmissf == null) {
                        m_rmissf = this;
                    }
                        // Success marks SSL enabled and sets key and overall status to 2.
                        m_SSLStatus.setSSLEnabled(true);
                        m_SSLStatus.setSSLKeyStatus(2);
                        m_SSLStatus.setSSLStatus(2);
                }
                catch (Exception e) {
                    // Any failure in the steps above lands here with key status 1. Fields replaced
                    // before the failure, such as m_tmf or m_TrustManager, stay replaced. m_ssf is
                    // assigned only after ctx.init, so it keeps its previous value.
                    bok = false;
                    m_SSLStatus.setSSLKeyStatus(1);
                    RxLogWriter.LOG.debug("SSL: RMISSLServerSocketFactoryImpl failed to open official keys ");
                    RxLogWriter.LOG.debug("TrustManagerFactory / KeyManagerFactory exception: " + e);
                    RxLogWriter.LOG.catching(e);
                }   
            }

        // setData ignores this result; callers learn the outcome through getSSLStatus.
        return bok;
    }

    static String getAlgorithm() {
        // Name of the JSSE key and trust manager algorithm used for both factories.
        return "SunX509";
    }

    static String getProtocol() {
        return "TLSv1.2";
    }

    /**
     * Returns the default cipher suites of the underlying SSL server socket
     * factory.
     *
     * @return the default cipher suites, or an empty array if the
     *         SSLServerSocketFactory is not initialized.
     */
    public String[] getDefaultCipherSuites() {
        // Reads the factory under m_Lock; before setData succeeds, both cipher suite queries
        // return an empty array instead of failing.
        SSLServerSocketFactory ssf = getSSLSocketFactory();
        if (ssf != null) {
            return ssf.getDefaultCipherSuites();
        } else {
            return new String[0];
        }
    }

    /**
     * Returns the cipher suites supported by the underlying SSL / JSSE
     * implementation. This gives the maximum range of cipher suites which
     * could be used on an SSL connection created by this factory.
     *
     * @return String [] of SSL cipher suites supported, or an empty array
     *         if SSLServerSocketFactory not initialized.
     */
    public String[] getSupportedCipherSuites() {
        SSLServerSocketFactory ssf = getSSLSocketFactory();
        if (ssf != null) {
            return ssf.getSupportedCipherSuites();
        } else {
            return new String[0];
        }
    }

    /**
     * Layers a server-mode SSL socket over an existing socket without
     * requiring a client certificate.
     *
     * @param s          the existing socket
     * @param host       the server host name
     * @param port       the server port
     * @param autoClose  close the underlying socket when the SSL socket is closed
     * @return SSLSocket to use for communication, or null if creation failed.
     * @throws IOException
     */
    public Socket createReverseSocketWithoutClientCert(java.net.Socket s, String host, int port, boolean autoClose) throws IOException {
        SSLSocket socket = null;
        try {

            // Uses the context's client socket factory to wrap an already connected socket, then
            // turns it into the server side of the handshake. A null ctx or any other error is
            // caught, so the method returns null instead of throwing.
            SSLSocketFactory sf = ctx.getSocketFactory();
            socket = (SSLSocket) sf.createSocket(s, host, port, autoClose);


            // Limits the wrapped socket to TLSv1.2, like the server sockets.
            socket.setEnabledProtocols(m_TLS);

            // Server side of the handshake, no client certificate required
            socket.setUseClientMode(false);
            socket.setNeedClientAuth(false);
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e.toString());
        }
        // Logged only when wrapping succeeded; a null result is returned silently apart from the
        // debug line above.
        if (socket != null) {
            RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImpl using official key " + port + " host: " + host + " addr: " + socket.getInetAddress().getHostAddress());
        }
        return socket;
    }

    /**
     * Attempt to create a server socket that listens for incoming
     * authenticated SSL connections.
     *
     * @param port         the specified port
     * @return ServerSocket to use for communication.
     * @throws IOException if socket creation failed.
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {

        SSLServerSocketFactory ssf = getSSLSocketFactory();
        // A missing factory is only logged; creating the socket below needs a prior successful
        // setData.
        if (ssf == null) {
            RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImp::createServerSocket, ssf is null " + this);
        }
        // Fixed listen queue length for the one-argument form that RMI calls.
        int backlog = 500;
        // The cast holds because the factory comes from an SSLContext and returns SSLServerSocket
        // instances typed as ServerSocket.
        SSLServerSocket socket = (SSLServerSocket) ssf.createServerSocket(port, backlog);
        //Important server also authenticates clients otherwise plain SSL
        socket.setNeedClientAuth(true);
        // Restricts the listening socket, and so every accepted connection, to TLSv1.2.
        socket.setEnabledProtocols(m_TLS);

        RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImpl using official key port " + port + " addr: " + socket.getInetAddress().getHostAddress());
        // m_TrustManager stays null until updateValidators has run, hence the check.
        if (m_TrustManager != null) {
            m_TrustManager.printInfo();
        }

        return socket;
    }

    /**
     * Same as the one-argument form, but with the caller's backlog.
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        SSLServerSocketFactory ssf = getSSLSocketFactory();
        if (ssf == null) {
            RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImp::createServerSocket, ssf is null " + this);
        }
        SSLServerSocket socket = (SSLServerSocket) ssf.createServerSocket(port, backlog);
        //Important server also authenticates clients otherwise plain SSL
        socket.setNeedClientAuth(true);

        socket.setEnabledProtocols(m_TLS);

        RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImpl using official key port " + port + " addr: " + socket.getInetAddress().getHostAddress());
        if (m_TrustManager != null) {
            m_TrustManager.printInfo();
        }
        return socket;
    }

    /**
     * Creates a server socket that accepts connections to a specified local
     * address on a specified port.
     *
     * @param port    the specified port, if the port is 0, an anonymous port
     *                will be assigned
     * @param backlog the listen backlog or the requested maximum number of
     *                pending connections on the socket (listen queue).<br>
     *                If the backlog argument is less than or equal to 0, or if
     *                it is omitted, then an Implementation specific default
     *                will be used. The maximum length of the queue may be
     *                limited by the OS, i.e. implementation specific.
     * @param bindAddr the local address to bind the socket to
     * @return the created socket
     * @throws IOException
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {

        // Variant that binds to one local address; same TLS settings as the other overloads.
        SSLServerSocketFactory ssf = getSSLSocketFactory();
        if (ssf == null) {
            RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImp::createServerSocket, ssf is null " + this);
        }
        SSLServerSocket socket = (SSLServerSocket) ssf.createServerSocket(port, backlog, bindAddr);
        socket.setNeedClientAuth(true);

        socket.setEnabledProtocols(m_TLS);
        RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImpl using Official Key port: " + port + " addr: " + socket.getInetAddress().getHostAddress());
        if (m_TrustManager != null) {
            m_TrustManager.printInfo();
        }
        return socket;
    }

    /**
     * Key data given as byte arrays is not supported; this method does nothing.
     *
     * @param data1
     * @param data2
     */
    public void setData(byte[] data1, byte[] data2) {
    }

    public void setData(KeyStore keyStoreClients, String password) {
        // Uses one keystore both as the source of the server's keys and as the set of trusted
        // certificates.
        setData(keyStoreClients, password, keyStoreClients);

    }

    public void setData(KeyStore keyStoreClients, String password, KeyStore keyStoreServer) {
        // Holds m_Lock around the rebuild; createSocketFactory takes it again, which reentrancy
        // allows. Failures are caught inside, so the outcome only shows in the status object.
        synchronized(m_Lock)
        {
            RxLogWriter.LOG.trace("===============  setData Keystore: " + keyStoreClients + "===============");
            try {
                createSocketFactory(keyStoreClients, password, keyStoreServer);
            } catch (Exception e) {
                RxLogWriter.LOG.debug("RMISSLServerSocketFactoryImp::setData failed: " + e);
            }

            if (m_TrustManager != null) {
                m_TrustManager.printInfo();
            }

            RxLogWriter.LOG.trace("=============== setData Done ================0");
        }
    }

    /**
     * Auth Status bits
     *
     * @return Auth Status bits
     */
    public RMISSLStatus getSSLStatus() {
        // Returns the status that createSocketFactory updates on success or failure.
        return this.m_SSLStatus;
    }

    /**
     * Logs the negotiated cipher suite and the local and peer certificate chains once a handshake
     * completes.
     */
    final class MyHandshakeCompletedListener implements HandshakeCompletedListener {

        public void handshakeCompleted(HandshakeCompletedEvent event) {
            RxLogWriter.LOG.trace("RMISSLServerSocketFactoryImpl handshakeCompleted: " + event.getCipherSuite());
            Certificate[] servercerts;
            servercerts = event.getLocalCertificates();
            RxLogWriter.LOG.trace("\n-------RMISSLServerSocketFactoryImpl::Server certs:---------");
            CSRTools.printCertInfo(servercerts);
            try {
                // Throws SSLPeerUnverifiedException when the peer sent no certificate, as on
                // sockets made without client authentication; that case is only logged.
                Certificate[] clientcerts = event.getPeerCertificates();
                RxLogWriter.LOG.trace("\n-------RMISSLServerSocketFactoryImpl::Client certs:--------");
                CSRTools.printCertInfo(clientcerts);
            } catch (SSLPeerUnverifiedException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    private void updateValidators(KeyStore ks, String password) {
        RxLogWriter.LOG.trace("\n-------updateValidators BEGIN:--------");
        // Requires m_tmf to be initialised already. The validator and the wrapping trust manager,
        // labelled "Server", are replaced together on each call.
        m_CertificateValidator = new CertificateValidator(ks, password);
        m_TrustManager = new SSLTrustManager(m_tmf.getTrustManagers(), m_CertificateValidator, "Server");
        m_TrustManager.printInfo();
        RxLogWriter.LOG.trace("\n-------updateValidators END:--------");
    }

}
