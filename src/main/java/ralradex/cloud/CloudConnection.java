/*
 * Holds what is needed to reach a cloud server: host, port, proxy, credentials, protocol prefix,
 * license identifiers and a retry count, plus an optional Apache HttpClient. getServiceString
 * joins the prefix, host, port and a fixed application path into the base URL. closeConnection
 * closes the stored client only after setLeaveConnIdle(false), since the flag starts as true. A
 * client must therefore be set with setHttpclient before closing with the flag off.
 */
package ralradex.cloud;

import java.io.IOException;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

import ralradex.tools.RxLogWriter;

/**
 * 
 * Class wrapping data necessary for establishing a connection to the Cloud server.
 */
public class CloudConnection
{
    private String hostName = "localhost";
    private int hostPort = 8080;
    private String proxyAddress = "";
    private int proxyPort = 0;
    private String Username = "";
    private String Password = "";
    private String httpProtoPrefix = "http://";
    private String[] licenseIdentifiers;

    // Number of retries for every request.
    private static final int REQUEST_RETRIES_DEFAULT = 5;
    /**
     * Starts at 5. Callers read it through getRequestRetries and can change it per connection.
     */
    private int requestRetries = REQUEST_RETRIES_DEFAULT;

    private CloseableHttpClient httpclient;
    /**
     * Package-private and true by default, so closeConnection only logs unless the flag is cleared
     * first.
     */
    boolean leaveConnIdle = true;

    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";

    private static final String SERVER_APP_INSTANCE = "/rmxcloud/app";

    public CloudConnection()
    {

    }

    public CloudConnection(String hostName, int hostPort, String proxyAddress, int proxyPort, String[] licenseIdentifiers)
    {
        this.hostName = hostName;
        this.hostPort = hostPort;
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
        this.licenseIdentifiers = licenseIdentifiers;
        // Only this constructor chooses the prefix: ports 8443 and 443 select https, and every
        // other port keeps http. setHostPort never changes the prefix, so after moving to another
        // port the prefix must be set with setHttpProtoPrefix.
        if(hostPort == 8443 || hostPort == 443)
        {
            httpProtoPrefix = HTTPS_PREFIX;
        }
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;

    }

    public int getHostPort()
    {
        return hostPort;
    }

    public void setHostPort(int hostPort)
    {
        this.hostPort = hostPort;
    }

    public String getProxyAddress()
    {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress)
    {
        this.proxyAddress = proxyAddress;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    /**
     * Takes a short that is widened to int, so values set here lie between -32768 and 32767; the
     * constructor accepts any int.
     */
    public void setProxyPort(short proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public String getUsername()
    {
        return Username;
    }

    public void setUsername(String username)
    {
        Username = username;
    }

    public String getPassword()
    {
        return Password;
    }

    public void setPassword(String password)
    {
        Password = password;
    }

    public String getHttpProtoPrefix()
    {
        return httpProtoPrefix;
    }

    public void setHttpProtoPrefix(String httpProtoPrefix)
    {
        this.httpProtoPrefix = httpProtoPrefix;
    }

    public String[] getLicenseIdentifiers()
    {
        return licenseIdentifiers;
    }

    public void setLicenseIdentifiers(String[] licenseIdentifiers)
    {
        this.licenseIdentifiers = licenseIdentifiers;
    }

    public CloseableHttpClient getHttpclient()
    {
        return httpclient;
    }

    public void setHttpclient(CloseableHttpClient httpclient)
    {
        this.httpclient = httpclient;
    }

    public String getServiceString()
    {
        return httpProtoPrefix + hostName + ":" + hostPort + SERVER_APP_INSTANCE;
    }

    public int getRequestRetries()
    {
        return requestRetries;
    }

    public void setRequestRetries(int requestRetries)
    {
        this.requestRetries = requestRetries;
    }

    /**
     * If set to true, the connection will not be closed when done executing requests against the server.
     */
    public void setLeaveConnIdle(boolean leaveConnectionIdle)
    {
        this.leaveConnIdle = leaveConnectionIdle;
    }

    public boolean isLeaveConnIdle()
    {
        return leaveConnIdle;
    }

    /**
     * Closes the httpclient and all connections if {@code leaveConnIdle} is set to false
     */
    public void closeConnection()
    {
	    if (isLeaveConnIdle())
	    {
	        RxLogWriter.LOG.debug("closeConnection() called but server requests keeping connection alive");
	    }
	    else
	    {
	        RxLogWriter.LOG.debug("closeConnection() called, closing...");
	        try
	        {
	            // An IOException from close is logged at info level and not rethrown. The field
	            // still refers to the closed client afterwards.
	            httpclient.close();
	        }
	        catch(IOException e)
	        {
	            RxLogWriter.LOG
	                    .info("Error while trying to close http client connection: " + e.getMessage());
	        }
	    }
    }
}
