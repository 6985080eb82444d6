/*
 * Wraps an Apache HttpClient 5 client, held by a CloudConnection, to send GET and POST calls to a
 * cloud service and turn every outcome into an RxHttpResponse instead of an exception. Each public
 * execute method builds a request from the connection's service string plus a service name. It
 * adds the caller's headers, then the common version, OS and license headers, and passes the
 * request to tryAndExecuteHttpCall. That method opens or reopens the client and retries a fixed
 * set of transient statuses. File downloads run on a FileDownloader thread that the caller joins,
 * and uploads use a progress-reporting entity that createEntity must place in uploadEntityMap
 * before executePostFileStream runs. While a halt time set through setHaltConnectionsUntil lies in
 * the future, calls return a synthetic status without touching the network.
 */
package ralradex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.auth.AuthExchange;
import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.StandardAuthScheme;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.CredentialsProviderBuilder;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.AbstractHttpEntity;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;

import ralradex.cloud.CloudConnection;
import ralradex.types.RomexisVersion;

public class HttpClientTools {
 /**
  * Result codes exposed to callers; in the shown code only E_HTTPCLIENT_OK is read, as the
  * starting value of local return codes.
  */
 public static  int E_HTTPCLIENT_OK = 200;
 public static  int E_HTTPCLIENT_EXCEPTION = -1;
 public static  int E_HTTPCLIENT_RESPONSE = -2;
 public static  int E_HTTPCLIENT_STREAM = -99;
 
 /**
  * Outer retry budget for tryAndExecuteHttpCall: the loop continues while attempt <= 3, and
  * attempt grows after each failed send, so one request can be sent up to four times.
  */
 private static final int HTTP_REQUEST_ATTEMPTS = 3;
 /**
  * Pause in milliseconds before the third and fourth sends of the outer loop; the client's own
  * retry strategy in openConnection waits three times this, 3000 ms.
  */
 private static final int HTTP_REQUEST_RETRY_DELAY = 1000; // 1 second
 
 /**
  * Local status outside the HTTP range; tryAndExecuteHttpCall sets it when sending throws, and on
  * the next attempt it forces a call to openConnection before resending.
  */
 public static int LOCAL_CONNECTION_MISHANDLING = 9990;
 /**
  * Status returned, without any network call, while m_haltConnectionsUntil lies in the future.
  */
 public static int SERVER_REQUESTED_CONNECTION_HALT = 9991;
 
 /**
  * One context shared by every request on this instance, so auth state carries over between calls;
  * the 401 and 407 checks read the auth exchange for m_targetHost from it.
  */
 private HttpClientContext m_localContext;
 
 /**
  * Values sent on every request by addCommonHeaders; both connecting constructors fill them
  * through setVersionAndOrIdentifiers before any request goes out.
  */
 private String m_java_version;
 private String m_rx_version;
 private String m_rx_version_number;
 
 /**
  * These defaults stay only where the system properties leave them: os.name replaces its default
  * only when it is non-empty, while os.version and os.arch are assigned exactly as returned.
  */
 private String m_rx_running_os = "unknown";
 private String m_rx_running_os_ver = "unknown";
 private String m_rx_sys_arch = "unknown";

 /**
  * Holds the live client plus host, proxy, credentials, retry count and license identifiers; every
  * request reads its service string and client from here at send time.
  */
 CloudConnection m_cloudConnection;
 /**
  * Set once openConnection has built or verified a client, or when the constructor is given a
  * connection that already has one; tryAndExecuteHttpCall calls openConnection first while this is
  * false.
  */
 private boolean connectionActive = false;
 /**
  * Assigned only when openConnection builds a new client; the 401 and 407 branches use it as the
  * key for auth exchange lookups.
  */
 private HttpHost m_targetHost;
 /**
  * Running downloads keyed by the save file's bare name without its directory; isFileDownloading
  * checks this map.
  */
 HashMap<String, FileDownloader> fileDownloaderMap = new HashMap<String, FileDownloader>();
 /**
  * Upload entities prepared by createEntity, keyed by bare file name, until executePostFileStream
  * takes them and removes the entry.
  */
 HashMap<String, IOStreamEntityWithProgMonitor> uploadEntityMap = new HashMap<String, IOStreamEntityWithProgMonitor>();
 
 /**
  * Absolute time in epoch milliseconds until which requests are refused; -1, or any value at or
  * below zero, means no halt.
  */
 private long m_haltConnectionsUntil = -1;

/**
 * Prefix of every synthetic failure message; the halt and retry-exhaustion paths append detail to
 * it.
 */
private String GENERAL_CONN_ERROR_MESSAGE = "Connection to Cloud server failed. ";
private String NO_CONTENT_ERROR_MESSAGE = "No content";
 
 /**
  * Sets nothing up: the context, the connection and the header fields all stay null, and every
  * request method reads m_cloudConnection.
  */
 public HttpClientTools()
 {
   //intentionally blank
 }
 
 /**
  * Builds a new CloudConnection from host, proxy, credentials and license identifiers, then opens
  * a client for it. connectionActive is still false at that point, so openConnection skips its
  * /test call and always builds a fresh client, which is stored with setHttpclient.
  */
 public HttpClientTools( String httpProtoCol, String strHostName, int nPort, String strProxyServer,
                         int nProxyPort, String userName, String passWord, int requestRetries, String[] licenseIdentifiers )
 {
   m_localContext = new HttpClientContext();
   
   m_cloudConnection = new CloudConnection(strHostName, nPort, strProxyServer, nProxyPort, licenseIdentifiers);
   /**
    * Set default authentication information
    */
   m_cloudConnection.setUsername( userName );
   m_cloudConnection.setPassword( passWord );
   m_cloudConnection.setLicenseIdentifiers( licenseIdentifiers );
   // A negative value keeps the CloudConnection's own retry count, which openConnection passes to
   // the client's retry strategy.
   if ( requestRetries >= 0 )
    m_cloudConnection.setRequestRetries( requestRetries );

   RxLogWriter.LOG.info( "HttpClientTools using service: "+m_cloudConnection.getServiceString(), true );

   // Must run before any request, because addCommonHeaders copies these fields into every request.
   setVersionAndOrIdentifiers();
   m_cloudConnection.setHttpclient( openConnection() );
 }
 
 /**
  * Reuses an existing CloudConnection. If it already carries a client, the instance is marked
  * active without a test call and m_targetHost is not set; otherwise a new client is built and
  * stored on the connection.
  */
 public HttpClientTools( CloudConnection cloudConnection ) {
   m_localContext = new HttpClientContext();
   
   m_cloudConnection = cloudConnection;
   
   setVersionAndOrIdentifiers();

   if ( m_cloudConnection.getHttpclient() == null ) {
     RxLogWriter.LOG.info( "Trying to open connection using service: "+m_cloudConnection.getServiceString(), true );
     m_cloudConnection.setHttpclient( openConnection() );
   } else {
     connectionActive = true;
   }
 }
 
/**
 * Reads the version and the JVM and OS properties once; m_rx_version_number keeps only
 * major.minor, so a version with major 9 and minor 3 yields "9.3".
 */
private void setVersionAndOrIdentifiers()
{
 RomexisVersion ver = new RomexisVersion();
 m_rx_version = ver.toString();
 m_rx_version_number = ver.getMajor()+"."+ver.getMinor();
 String osName = System.getProperty("os.name");
 // The OS name is lower-cased, so "Windows 10" becomes "windows 10"; a null or empty value keeps
 // "unknown".
 if (osName != null && !osName.isEmpty())
  m_rx_running_os = osName.toLowerCase();
 m_java_version = System.getProperty("java.version"); 
 m_rx_sys_arch = System.getProperty("os.arch");
 m_rx_running_os_ver = System.getProperty("os.version");
}
  
/**
 * Takes an absolute epoch-millisecond time, not a delay. A value at or below zero, or one already
 * in the past, lets requests through again.
 */
public void setHaltConnectionsUntil(long haltUntil)
{
  m_haltConnectionsUntil = haltUntil;
}

/**
 * Returns the connection's current client if a GET on /test answers 200. Otherwise it builds a new
 * pooled client with digest and basic credentials, retry and keep-alive strategies and an optional
 * proxy. It is synchronized, so only one thread at a time tests or rebuilds. The constructors
 * store the returned client with setHttpclient.
 */
public synchronized CloseableHttpClient openConnection()
{
 CloseableHttpClient httpclient = m_cloudConnection.getHttpclient();
 
 // Starts at 404, so without an active client the 200 check below fails and a new client is built.
 int nRet = HttpStatus.SC_NOT_FOUND;
 if (httpclient != null && connectionActive )
 {
  // The test goes straight to the current client through the non-retrying path, so it cannot
  // re-enter tryAndExecuteHttpCall. Any result other than 200 leads to a rebuild, including the
  // 503 built on an exception and the halt code.
  boolean nonRecursiveExecute = true;
  RxHttpResponse response =  executeGetString("/test", nonRecursiveExecute, RxHttpResponse.getResponseHandler());
  nRet = response.getCode();
 }
 if (nRet == HttpStatus.SC_OK)
 {
	connectionActive = true;
  RxLogWriter.LOG.debug("**Connection already open, no need to reestablish.");
  return httpclient;
 }
 RxLogWriter.LOG.info("**Connection was not open, status code: "+nRet+". Reestablishing connection...");

 // Cleared before building, so a failure below leaves the instance inactive and the next request
 // tries again.
 connectionActive = false;
 
 try
 {
   int hostPort = m_cloudConnection.getHostPort();
   String hostName = m_cloudConnection.getHostName();
   if (hostPort == 8443 || hostPort == 443)
   {
    m_targetHost = new HttpHost("https", hostName, hostPort);
   }
   else
    m_targetHost = new HttpHost("http", hostName, hostPort);

   // Read back from m_targetHost, so the auth scope below matches exactly the host the client
   // targets.
   hostPort = m_targetHost.getPort();
   hostName = m_targetHost.getHostName();

   // Digest is preferred over basic for both the server and the proxy. Expect-continue lets the
   // server refuse a body before it is sent, and waiting for a pooled connection gives up after 60
   // seconds.
   RequestConfig defaultRequestConfig = RequestConfig.custom()
		    .setCookieSpec(StandardCookieSpec.RELAXED)
		    .setExpectContinueEnabled(true)
		    .setTargetPreferredAuthSchemes(Arrays.asList(StandardAuthScheme.DIGEST,StandardAuthScheme.BASIC))
		    .setProxyPreferredAuthSchemes(Arrays.asList(StandardAuthScheme.DIGEST, StandardAuthScheme.BASIC))
		    .setConnectionRequestTimeout(60, TimeUnit.SECONDS)
		    .build();

   // Credentials are bound to this host and port only. A null password throws at toCharArray; the
   // catch below then returns the client the method started with, and connectionActive stays
   // false.
   AuthScope serverAuthScope = new AuthScope(hostName, hostPort);
   CredentialsProvider credentialsProvider = CredentialsProviderBuilder.create()
                   .add(serverAuthScope, new UsernamePasswordCredentials(m_cloudConnection.getUsername(),
                                   m_cloudConnection.getPassword().toCharArray()))
                   .build();
   
   Registry<AuthSchemeFactory> authSchemeRegistry = RegistryBuilder.<AuthSchemeFactory>create()
                   .register(StandardAuthScheme.BASIC, BasicSchemeFactory.INSTANCE)
                   .register(StandardAuthScheme.DIGEST, DigestSchemeFactory.INSTANCE)
                   .build();
   
   HttpClientBuilder builder = HttpClientBuilder.create();

   // The pool allows 40 connections per route and 80 in total.
   PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
   final int MAX_ALLOWED_CONN_PER_HOST = 40;
   connManager.setDefaultMaxPerRoute(MAX_ALLOWED_CONN_PER_HOST);
   connManager.setMaxTotal(MAX_ALLOWED_CONN_PER_HOST*2);


   builder.setConnectionManager(connManager);
   builder.setDefaultRequestConfig(defaultRequestConfig);
   builder.setDefaultCredentialsProvider(credentialsProvider);
   builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
   
   // The client itself retries each request up to the connection's retry count, 3000 ms apart, and
   // treats every method, POST included, as repeatable. This sits beneath the outer loop in
   // tryAndExecuteHttpCall, so both layers can resend one request.
   builder.setRetryStrategy(new DefaultHttpRequestRetryStrategy(m_cloudConnection.getRequestRetries(), TimeValue.ofMilliseconds( HTTP_REQUEST_RETRY_DELAY*3))   
   {
     @Override
     protected boolean handleAsIdempotent(final HttpRequest request) {  return true; }
   });

   builder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
     @Override
     public TimeValue getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
            // Uses the server's keep-alive timeout when one is given; otherwise idle connections
            // are kept for 5 seconds.
            final TimeValue duration = super.getKeepAliveDuration(response, context);
            return TimeValue.defaultsTo( duration, TimeValue.ofSeconds( 5 ) );
     }
   });

   // Check if http client is using proxy server
   String proxyName = m_cloudConnection.getProxyAddress();
   int proxyPort = m_cloudConnection.getProxyPort();

   // A proxy is set only when both a non-empty address and a positive port are given; it is
   // created without an explicit scheme.
   if (proxyName != null && !proxyName.isEmpty() && proxyPort > 0)
   {
     HttpHost proxy = new HttpHost(proxyName, proxyPort);
     builder.setProxy(proxy);
   }

   
   httpclient = builder.build();
   
   // Reached only when every builder step above succeeded.
   connectionActive = true;
 }
 catch (Exception ex)
 {
   // Any build failure is only logged; the method then returns the client it started with, which
   // may be null.
   RxLogWriter.LOG.debug("(HttpClient:Constructor()) Exception when setting credentials");
 }
 return httpclient;
}

/**
 * Hands shutdown to the CloudConnection and marks the instance inactive, so the next
 * tryAndExecuteHttpCall calls openConnection before sending.
 */
public synchronized void closeConnection()
{
  m_cloudConnection.closeConnection();
  connectionActive = false;
}

 
 /**
  * Public GET entry point; it always takes the retrying, reconnecting path.
  */
 public <T> RxHttpResponse<T> executeGetString( String serviceName, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders )
 {
     return executeGetString( serviceName, false, responseHandler, requestHeaders );
 }
 
 /**
  * Builds a GET for the service string plus serviceName. With nonRecursiveExecute set, as
  * openConnection uses it, the request is checked against the halt time and sent once on the
  * current client, with no retry or reconnect. Otherwise it goes through tryAndExecuteHttpCall.
  * Any exception becomes a 503.
  */
 private <T> RxHttpResponse<T> executeGetString( String serviceName, boolean nonRecursiveExecute, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders )
 {
  HttpGet httpGet = new HttpGet(m_cloudConnection.getServiceString()+serviceName);
  for (Header header : requestHeaders)
  {
   httpGet.addHeader(header);
  }
  // Caller headers go in first; addCommonHeaders appends instead of replacing, so a caller header
  // with a common name is sent twice.
  httpGet = (HttpGet) addCommonHeaders(httpGet);
  RxHttpResponse<T> response = null;
  try {
   if (nonRecursiveExecute)
   {
    if (isHaltConnectionsRequested())
    {
      // Whole seconds left, truncated, so 4500 ms remaining shows as 4.
      long secondsToGo = ((m_haltConnectionsUntil - System.currentTimeMillis()) / 1000);
      String errorMsg = "Cloud connectivity in hold due to maintenance. Will retry in "+secondsToGo;
      String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE+errorMsg;
      response = new RxHttpResponse<T>(SERVER_REQUESTED_CONNECTION_HALT, fullErrorMsg);
      response.setVersion(httpGet.getVersion().format());
      return response;
    }
    
    // A failure here lands in the catch below as a 503, which openConnection reads as "not open".
    response = m_cloudConnection.getHttpclient().execute(httpGet, m_localContext, responseHandler);
   }
   else
    response = tryAndExecuteHttpCall(httpGet, responseHandler);
  
  } catch (Exception ex)
  {
    RxLogWriter.LOG.error("Response failed. Proxy or Cloud server address or port wrong? ", ex);
    // A 503 is filled in only when no response was produced before the exception.
    if (response == null)
    {
     response = new RxHttpResponse<T>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
     response.setVersion(httpGet.getVersion().format());
    }
  }
  return response;
 }

 /**
  * Tells whether the server has asked to hold connections until a later time.
  */
 protected boolean isHaltConnectionsRequested() 
 {
   // Only a positive time still ahead of the clock halts requests; a past value lets them through
   // without having to be reset.
   if (m_haltConnectionsUntil > 0)
   {
     long currentTime = System.currentTimeMillis();
     if (m_haltConnectionsUntil > currentTime)
      return true;
   }
   
   return false;
 }


 /**
  * Downloads the service string plus serviceName into saveFileName and blocks the caller until the
  * download thread ends.
  */
 public RxHttpResponse executeGetFileFromService( String serviceName, String saveFileName, ITransferInfo trInfo, Header... requestHeaders )
 {
  String serviceString = m_cloudConnection.getServiceString()+serviceName;
  RxLogWriter.LOG.debug("'executeGetFileFromService', serviceString: "+serviceString);

  HttpGet httpGet = new HttpGet(serviceString);
  RxHttpResponse response = executeGetFile(httpGet, saveFileName, trInfo, requestHeaders);
  
  return response;
 }

 /**
  * Same as executeGetFileFromService but with a full URL, so the host may differ from the service.
  * The common headers, the shared client and the shared context are still used.
  */
 public RxHttpResponse executeGetFileFromUrl( String url, String saveFileName, ITransferInfo trInfo, Header... requestHeaders )
 {
  RxLogWriter.LOG.debug("'executeGetFileFromUrl', url: "+url);
  
  HttpGet httpGet = new HttpGet(url);
  RxHttpResponse response = executeGetFile(httpGet, saveFileName, trInfo, requestHeaders);
  
  return response;
 }

/**
 * Starts a FileDownloader thread and joins it, so the call blocks; meanwhile isFileDownloading
 * reports the file's bare name as busy. An interrupted join is logged, the map entry is still
 * removed, and the method returns whatever response the thread had set by then, possibly null.
 */
private RxHttpResponse executeGetFile(HttpGet httpGet, String saveFileName, ITransferInfo trInfo, Header[] requestHeaders)
{
 File saveFile = new File(saveFileName);
 FileDownloader downloader = null;
 try 
  {
   downloader = new FileDownloader(httpGet, saveFile, trInfo, requestHeaders);
   // A second download to a file with the same bare name replaces this entry, and whichever
   // download ends first removes it.
   fileDownloaderMap.put(saveFile.getName(), downloader);
   downloader.start();
   downloader.join();
  } catch (InterruptedException e) {
   RxLogWriter.LOG.catching(e);
  }
  finally {
   if (fileDownloaderMap.containsKey(saveFile.getName()))
    fileDownloaderMap.remove(saveFile.getName());
  }
  
  RxHttpResponse response = null;
  if (downloader != null)
   response = downloader.getResponse();
  
  return response;
}

 
/**
 * Thread that sends one GET and streams its body into saveFile, leaving the outcome in response
 * for the joining caller. As an inner class it reads the outer m_localContext, m_targetHost and
 * message fields.
 */
class FileDownloader extends Thread
{
 HttpGet httpGet ;
 File saveFile;
 ITransferInfo trInfo = null;
 Header[] requestHeaders;
 RxHttpResponse response;
 
 public FileDownloader(HttpGet httpGet, File saveFile, ITransferInfo trInfo, Header... requestHeaders)
 {
  this.httpGet = httpGet;
  this.saveFile = saveFile;
  this.trInfo = trInfo;
  this.requestHeaders = requestHeaders;
 }
 
 public RxHttpResponse getResponse() {
  return response;
 }


 /**
  * Replaces the progress listener; the download loop also clears it by itself after a failed
  * update.
  */
 public void setTransferListener(ITransferInfo trInfo)
 {
  this.trInfo = trInfo;
 }


 /**
  * Adds the headers when the thread runs, then sends through tryAndExecuteHttpCall with a handler
  * that writes the file. Each handler run opens a new FileOutputStream, so every retried send
  * rewrites the file from the start.
  */
 public void run()
 {
  for (Header header : requestHeaders)
  {
   httpGet.addHeader(header);
  }
  httpGet = (HttpGet) addCommonHeaders(httpGet);
  
  // Runs inside the client's execute call. It maps 401 and 407 to a short error result and
  // otherwise copies the body, choosing 200, 204 or 400 as its own result code.
  final HttpClientResponseHandler<RxHttpResponse<Integer>> responseHandler = resp -> 
  {
   int nRetCode = E_HTTPCLIENT_OK;
   
   RxHttpResponse result = null;
   // response handler code
   int sc = resp.getCode();
   AuthExchange.State authState = null;
   // 200 and 206 count as success. Only 401 and 407 read an auth state, and that alone triggers
   // the early return; for any other status authState stays null and the body is handled below
   // like a success.
   if (sc != HttpStatus.SC_OK && sc != HttpStatus.SC_PARTIAL_CONTENT )
   {
    if ( sc == HttpStatus.SC_UNAUTHORIZED ) {
    	// Looks up the auth exchange state for m_targetHost in the shared context; a non-null
    	// state leads to the error return below.
    	authState = m_localContext.getAuthExchange( m_targetHost ).getState();
    	RxLogWriter.LOG.debug("UNAUTHORIZED");
    	nRetCode = HttpStatus.SC_UNAUTHORIZED;
    }
    
    // Not an else-if: a 401 falls into the else branch below, which sets nRetCode to the same 401.
    if ( sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED  ) {
      authState = m_localContext.getAuthExchange( m_targetHost ).getState();
      RxLogWriter.LOG.debug("PROXY AUTHENTICATION REQUIRED");
      nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
    }
    else {
      nRetCode = sc;
    }
   }
   else
   {
    nRetCode = HttpStatus.SC_OK;
   }
   
   HttpEntity entity = null;

   if (authState != null ) {
       entity = resp.getEntity();
       // Consuming the body lets the pooled connection be reused; a failure to consume is ignored.
       try { EntityUtils.consume(entity); } catch(IOException e) { }
       
       result = new RxHttpResponse<Integer>(nRetCode, GENERAL_CONN_ERROR_MESSAGE);
       result.setVersion(httpGet.getVersion().format());
       return result;
   }
   
   entity = resp.getEntity();
   if (entity != null)
   {
    FileOutputStream outStream = null;
    InputStream inStream = null;
    long nReadBytes = 0;
    
    try 
    {
     RxLogWriter.LOG.debug("entity, getContentType(): " + entity.getContentType());
     // The length may be -1 when the server gives none; it is only logged, and the copy loop runs
     // to end of stream either way.
     long length = entity.getContentLength();
     inStream = entity.getContent();
     outStream = new FileOutputStream(saveFile);

     // Progress is reported only when the byte count has passed nextProgressStep, 8192 bytes
     // beyond the last check, and more than 1000 ms have passed since the last report. With
     // 4096-byte reads, the first report needs over 8192 bytes and over a second.
     boolean progressUpdateErrorShown = false;
     int chunkSize = 4096;
     byte[] tmp = new byte[chunkSize]; 
     int l; //chunk size read'
     long updateStep = chunkSize * 2;
     long nextProgressStep = updateStep;
     long lastProgressUpdate = System.currentTimeMillis();
     long UPDATE_DELAY_MS = 1000;
     
     while ((l=inStream.read(tmp))>-1)
     {
      nReadBytes += l;
      if (trInfo != null)
      {
       // The step moves forward on every crossing, even when the time gate holds the report back,
       // so reports follow the one-second gate on fast links.
       if (nReadBytes > nextProgressStep)
       {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis > lastProgressUpdate + UPDATE_DELAY_MS)
        {
         try {
          RxLogWriter.LOG.debug( "nReadBytes "+nReadBytes+" / nextProgressStep "+nextProgressStep+" :: length "+length );
          // A listener exception, for example a broken socket to the client, drops the listener
          // for the rest of this download and is logged once.
          trInfo.downloaded(nReadBytes);
          // Update next step
          nextProgressStep = nReadBytes + updateStep;
         }
         catch (Exception e) // catch possible socket exception
         {
          if (!progressUpdateErrorShown)
          {
           RxLogWriter.LOG.debug("Cannot update download state to client (e): "+e.getMessage());
           trInfo = null;
           progressUpdateErrorShown = true;
          }
         }
         lastProgressUpdate = currentTimeMillis;
        }  
        // Update next step
        nextProgressStep = nReadBytes + updateStep;
       }
      }
      outStream.write(tmp, 0, l);
     }
     outStream.flush();

     // A body with no bytes gives 204, leaving behind the empty file that the output stream
     // already created.
     if (nReadBytes == 0)
     {
      result = new RxHttpResponse<Integer>(204, NO_CONTENT_ERROR_MESSAGE);
      result.setVersion(httpGet.getVersion().format());
      return result;
     }
     
     RxLogWriter.LOG.debug("Total bytes read: " + nReadBytes + " / " + length );
     // Success carries the byte count as its content data, so a 10000-byte body yields code 200
     // with content 10000.
     result = new RxHttpResponse<Integer>(200, "Success");
     result.setVersion(httpGet.getVersion().format());
     result.setContentData(nReadBytes);

     RxLogWriter.LOG.debug("Done reading bytes from download stream");
     return result;
    } 
    catch (Exception ex1) 
    {
     // Read or write failures become 400; the finally block closes both streams either way.
     RxLogWriter.LOG.error("File or InputStream or FileOutputStream error", ex1);
     result = new RxHttpResponse<Integer>(400, "File or InputStream or FileOutputStream error");
     result.setVersion(httpGet.getVersion().format());
     return result;
    }
    finally
    {
     try
     {
      if (inStream != null)
       inStream.close();
      if (outStream != null)
       outStream.close();
     }
     catch (Exception exfl)
     {
      RxLogWriter.LOG.error(exfl);
     }
    }
   }
   else
   {
    
    // A response with no entity also gives 204, and no file is created.
    result = new RxHttpResponse<Integer>(HttpStatus.SC_NO_CONTENT, NO_CONTENT_ERROR_MESSAGE);
    result.setVersion(httpGet.getVersion().format());
    return result;
   }
  }; // end of ResponseHandler
  // The handler's result becomes response. If tryAndExecuteHttpCall throws, a 503 is stored
  // instead, and getResponse returns it after the join.
  try
  {
   response = tryAndExecuteHttpCall(httpGet, responseHandler);
  }
  catch (Exception ex)
  {
   RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
   RxLogWriter.LOG.error(ex); 
   if (response == null)
   {
    response = new RxHttpResponse<Integer>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
    response.setVersion(httpGet.getVersion().format());
   }
  }
 }
}

 



/**
 * Sends a GET through the retrying path with the caller's handler, which consumes the body stream
 * inside execute. Afterwards the handler's code is checked again, and a 401 or 407 with a recorded
 * auth state is replaced by a generic error response.
 */
public <T> RxHttpResponse<T> executeGetFileAsStream( String serviceName, ICloudProgressCounter listener, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders )
{
  int nRetCode = E_HTTPCLIENT_OK;
  
  String serviceString =  m_cloudConnection.getServiceString()+serviceName;
  RxLogWriter.LOG.debug("'executeGetFileAsStream', serviceString: "+serviceString);

  HttpGet httpGet = new HttpGet(serviceString);
  for (Header header : requestHeaders)
  {
   httpGet.addHeader(header);
  }
  httpGet = (HttpGet) addCommonHeaders(httpGet);
  
  RxHttpResponse<T> response = null;
  
  try
  {
   response = tryAndExecuteHttpCall(httpGet, responseHandler);
  }
  catch (Exception ex)
  {
   RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
   RxLogWriter.LOG.catching(ex); 
   if (response == null)
   {
    response = new RxHttpResponse<T>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
    if (httpGet != null && httpGet != null)
     response.setVersion(httpGet.getVersion().format());
   }
  }
  
  // response handler code
  int sc = response.getCode();
  // These checks read the code the handler put into RxHttpResponse, not the raw HTTP status, so
  // they work only if the handler copies the status through.
  AuthExchange.State authState = null;
  if (sc != HttpStatus.SC_OK && sc != HttpStatus.SC_PARTIAL_CONTENT )
  {
   if ( sc == HttpStatus.SC_UNAUTHORIZED ) {
   	authState = m_localContext.getAuthExchange( m_targetHost ).getState();
   	RxLogWriter.LOG.debug("UNAUTHORIZED");
   	nRetCode = HttpStatus.SC_UNAUTHORIZED;
   }
   
   if ( sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED  ) {
     authState = m_localContext.getAuthExchange( m_targetHost ).getState();
     RxLogWriter.LOG.debug("PROXY AUTHENTICATION REQUIRED");
     nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
   }
   else {
     nRetCode = sc;
   }
  }
  else
  {
   nRetCode = HttpStatus.SC_OK;
  }
  
  
  // This auth error response is returned without a version set, unlike the other synthetic
  // responses.
  if ( authState != null) {
      response = new RxHttpResponse<T>(nRetCode, GENERAL_CONN_ERROR_MESSAGE);
      return response;
  }
  
  return response;
}

/**
 * POSTs strSend as a string entity through the retrying path. If the entity cannot be built, it
 * returns 204 without sending anything.
 */
public <T> RxHttpResponse<T> executePostString(String serviceName, String strSend, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders)
{
 RxHttpResponse<T> response = null; 
 HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString()+serviceName);
 for (Header header : requestHeaders)
 {
  httppost.addHeader(header);
 }
 httppost = (HttpPost) addCommonHeaders(httppost);
 
 try {
  // Any failure building the entity ends the call here with code 204.
  httppost.setEntity(new StringEntity(strSend));
 } catch (Exception ex) {
  RxLogWriter.LOG.debug("Could not set String entity");
  response = new RxHttpResponse<T>(204, "Could not set String entity.");
  response.setVersion(httppost.getVersion().format());
  return response;
 }
 
 try
 {
  response = tryAndExecuteHttpCall(httppost, responseHandler);
 }
 catch (Exception ex)
 {
  RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
  RxLogWriter.LOG.error(ex); 
  if (response == null)
  {
   response = new RxHttpResponse<T>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
   response.setVersion(httppost.getVersion().format());
  }
 }
 return response;
}

/**
 * POSTs with no payload through the retrying path; an exception from that path becomes a 503, as
 * in executePostString.
 */
public <T> RxHttpResponse<T> executePostCommand(String serviceName, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders)
{
 RxHttpResponse<T> response = null; 
 HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString()+serviceName);
 for (Header header : requestHeaders)
 {
  httppost.addHeader(header);
 }
 httppost = (HttpPost) addCommonHeaders(httppost);
 
 // add empty string entity in case service doesn't expect any entity
 httppost.setEntity(new StringEntity(""));
 
 try
 {
  response = tryAndExecuteHttpCall(httppost, responseHandler);
 }
 catch (Exception ex)
 {
  RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
  RxLogWriter.LOG.error(ex); 
  if (response == null)
  {
   response = new RxHttpResponse<T>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
   response.setVersion(httppost.getVersion().format());
  }
 }
 return response;
}

 
 /**
  * Opens the file's stream at once and registers the entity under the bare file name;
  * executePostFileStream looks it up by the same name, so this must run first. A missing file
  * throws IllegalArgumentException from the entity constructor, and nothing is registered.
  */
 public void createEntity(File file, long bytesOffset, ITransferInfo trInfo, String fileMd5Hash, long fileSize)
 {
  IOStreamEntityWithProgMonitor entity = new IOStreamEntityWithProgMonitor(file, bytesOffset, "binary/octed-stream" , trInfo, true, fileMd5Hash, fileSize);
  uploadEntityMap.put(file.getName(), entity);
  RxLogWriter.LOG.debug("Added file to uploadEntityMap: "+file.getName());
  return;
 }
 
 /**
  * Takes the entity that createEntity registered for the file's bare name; if there is none, the
  * POST is sent with no body. The entry is removed in finally whatever the outcome, so each
  * prepared entity serves a single call.
  */
 public <T> RxHttpResponse<T> executePostFileStream( String serviceName, File file, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders )
 {
  int nRetCode = E_HTTPCLIENT_OK;
  
  String serviceString =  m_cloudConnection.getServiceString()+serviceName;
  RxLogWriter.LOG.debug("'executePostFileStream', serviceString: "+serviceString);
  HttpPost httppost = new HttpPost(serviceString);
  RxHttpResponse<T> response = null; 
      
  IOStreamEntityWithProgMonitor entity = null;
  try {
   entity = uploadEntityMap.get(file.getName());
   if (entity != null)
    RxLogWriter.LOG.debug("Found entity from uploadEntityMap: "+file.getName());
   else
    RxLogWriter.LOG.debug("Did NOT find entity from uploadEntityMap: "+file.getName());
   
   for (Header header : requestHeaders)
   {
    httppost.addHeader(header);
   }
   httppost = (HttpPost) addCommonHeaders(httppost);
   // On a resend, writeTo reopens the file and skips the offset again, because it clears its
   // stream after every write.
   httppost.setEntity(entity);
  
   RxLogWriter.LOG.debug("HttpClientTools.executePostFileStream(), executing http post!");
   response = tryAndExecuteHttpCall(httppost, responseHandler);

  } catch (Exception ex) {
   RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
   RxLogWriter.LOG.error(ex);
   if (response == null) {
    response = new RxHttpResponse<T>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
    response.setVersion(httppost.getVersion().format());
   }
  } finally {
   if (uploadEntityMap.containsKey(file.getName()))
    uploadEntityMap.remove(file.getName());
  }
  
  return response;
 }

 /**
  * Sends the bytes as application/octet-stream; a null or empty array is answered with 422 and
  * nothing is sent.
  */
 public <T> RxHttpResponse<T> executePostByteArray(String serviceName, byte[] byteArray, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders)
 {
  RxHttpResponse<T> response = null; 
  HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString()+serviceName);
  for (Header header : requestHeaders)
  {
   httppost.addHeader(header);
  }
  httppost = (HttpPost) addCommonHeaders(httppost);
  if (byteArray != null && byteArray.length != 0)
  {
  
   ByteArrayEntity entity = new ByteArrayEntity( byteArray, ContentType.APPLICATION_OCTET_STREAM );
   httppost.setEntity(entity);
  

  try
  {
   response = tryAndExecuteHttpCall(httppost, responseHandler);
  }
  catch (Exception ex)
  {
   RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
   RxLogWriter.LOG.error(ex); 
   if (response == null)
   {
    response = new RxHttpResponse<T>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
    response.setVersion(httppost.getVersion().format());
   }
  }
  return response;
  }
  else
  {
   RxLogWriter.LOG.debug("HttpClientTools::executePostByteArray: Bytearray is empty or null");
   // This 422 is built locally and returned directly, so it never enters the retry loop, where a
   // server 422 would be retried.
   response = new RxHttpResponse<T>(422, "Bytearray is empty or null");
   response.setVersion(httppost.getVersion().format());
   return response;
  }
 }

 /**
  * POSTs the file's contents with ContentType.DEFAULT_BINARY, application/octet-stream; a file
  * that does not exist gives 422 and nothing is sent.
  */
 public <T> RxHttpResponse<T> executePostXMLFile(String serviceName, String fileName, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler, Header... requestHeaders)
 {
  RxHttpResponse<T> response = null; 
  HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString()+serviceName);
  for (Header header : requestHeaders)
  {
   httppost.addHeader(header);
  }
  httppost = (HttpPost) addCommonHeaders(httppost);
  
  File file = new File(fileName);
  if (file != null && file.exists())
  {
   FileEntity entity = new FileEntity( file, ContentType.DEFAULT_BINARY);
   httppost.setEntity(entity);

  try
  {
   response = tryAndExecuteHttpCall(httppost, responseHandler);
  }
  catch (Exception ex)
  {
   RxLogWriter.LOG.debug("Response failed. Is the 'Cloud server'on and running?");
   RxLogWriter.LOG.error(ex); 
   if (response == null)
   {
    response = new RxHttpResponse<T>(HttpStatus.SC_SERVICE_UNAVAILABLE, GENERAL_CONN_ERROR_MESSAGE);
    response.setVersion(httppost.getVersion().format());
   }
   
  }
  
  return response;
  }
  else
  {
   RxLogWriter.LOG.debug("Can not find file: "+fileName);
   response = new RxHttpResponse<T>(422, "Can not find file: "+fileName);
   response.setVersion(httppost.getVersion().format());
   return response;
  }
 }
 
 /**
  * Central send loop behind every public request. Statuses 404, 408, 422, 502, 503, 504 and the
  * local mishandling code are retried up to three more times. Attempt 1, and any attempt after an
  * exception, first calls openConnection; other later attempts sleep one second instead. When the
  * retries run out, a new response carrying the last status and the error text replaces the
  * handler's last result.
  */
 private <T> RxHttpResponse tryAndExecuteHttpCall(HttpUriRequestBase httpRequest, HttpClientResponseHandler<RxHttpResponse<T>> responseHandler) throws ClientProtocolException, IOException
 {
  RxHttpResponse<T> response = null;
  int attempt = 0;
  int responseStatus = -1;
  String errorMsg = null;

  // The flag decides whether openConnection runs; the client used for sending is always read from
  // m_cloudConnection at send time.
  if (!connectionActive)
  {
    openConnection();
  }
    
  do
  {
   try{
    // Trace: a 503 on the first send makes attempt 1, so openConnection runs before the second
    // send. A second 503 makes attempt 2, and the third send waits 1000 ms. After the fourth send
    // attempt is 4 and the loop ends.
    if (attempt == 1 || responseStatus == LOCAL_CONNECTION_MISHANDLING)
    {
     this.openConnection();
    }
    else if (attempt > 1)
    {
     try
     {
      RxLogWriter.LOG.debug("Http request "+httpRequest.getUri()+" failed (responseStatus:"+responseStatus+"), trying again. Attempt " + attempt);
      
      Thread.sleep(HTTP_REQUEST_RETRY_DELAY);
     }
     catch (InterruptedException e)
     {
      RxLogWriter.LOG.catching(e);
     }
    }
    // Check can we try to execute
    if (isHaltConnectionsRequested())
    {
      long secondsToGo = ((m_haltConnectionsUntil - System.currentTimeMillis()) / 1000);
      errorMsg = "Cloud connectivity in hold due to maintenance. Will retry in "+secondsToGo;
      String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE+errorMsg;
      response = new RxHttpResponse<T>(SERVER_REQUESTED_CONNECTION_HALT, fullErrorMsg);
      response.setVersion(httpRequest.getVersion().format());
      return response;
    }

    // The handler runs inside execute, so the status tested below is the code it placed in
    // RxHttpResponse; a handler that reports another code in place of 503 stops the retries.
    response = m_cloudConnection.getHttpclient().execute(httpRequest, m_localContext, responseHandler);
    
    responseStatus = response.getCode();
    // Any status outside the retry set, including 200, 401 and 500, is returned as it came.
    if (responseStatus != HttpStatus.SC_REQUEST_TIMEOUT && 
        responseStatus != HttpStatus.SC_BAD_GATEWAY &&
        responseStatus != HttpStatus.SC_SERVICE_UNAVAILABLE &&
        responseStatus != HttpStatus.SC_NOT_FOUND &&
        responseStatus != LOCAL_CONNECTION_MISHANDLING &&
        responseStatus != HttpStatus.SC_GATEWAY_TIMEOUT &&
        responseStatus != 422)
    {
      return response;
    }
   }
   catch (IllegalStateException ise)
   {
    // Mapped to the local code, so the next attempt calls openConnection before resending.
    errorMsg = ise.getMessage();
    RxLogWriter.LOG.info("Connection ERROR, connection was shut down or it was not opened properly, retrying... "+errorMsg);
    responseStatus = LOCAL_CONNECTION_MISHANDLING;
   }
   catch (HttpHostConnectException e)
   {
     // A refused connection counts as local mishandling too and gets the same reopen and retry.
     errorMsg = e.getMessage();
    RxLogWriter.LOG.info("Connection ERROR -> retry connecting to cloud. Possibly local proxy error? Error message: "+errorMsg);
    responseStatus = LOCAL_CONNECTION_MISHANDLING;
   }
   catch (Exception e)
   {
    // socket exception
    errorMsg = e.getMessage();
    // Every other exception is retried as well, so nothing thrown by execute leaves this method
    // despite the throws clause.
    RxLogWriter.LOG.info("Connection ERROR -> retry connecting to cloud. Error message: "+errorMsg);
    responseStatus = LOCAL_CONNECTION_MISHANDLING;
   }
   // Counted after each send that did not return, which is what lets four sends fit under attempt
   // <= 3.
   attempt++;
  }
  while ( (responseStatus == HttpStatus.SC_REQUEST_TIMEOUT ||
           responseStatus == HttpStatus.SC_BAD_GATEWAY ||
           responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE ||
           responseStatus == HttpStatus.SC_NOT_FOUND ||
           responseStatus == LOCAL_CONNECTION_MISHANDLING ||
           responseStatus == HttpStatus.SC_GATEWAY_TIMEOUT ||
           responseStatus == 422 ) &&
           attempt <= HTTP_REQUEST_ATTEMPTS );
  
  // Return correct response with message
  String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE+(errorMsg != null ? errorMsg : "");
  // The final status is the last retryable one, so the caller sees, for example, 502 or 9990. The
  // message is the generic text plus the latest exception message, which is kept even if later
  // attempts returned HTTP statuses.
  response = new RxHttpResponse<T>(responseStatus > 0 ? responseStatus : HttpStatus.SC_SERVICE_UNAVAILABLE, fullErrorMsg);

  if (httpRequest != null && httpRequest.getVersion() != null)
    response.setVersion(httpRequest.getVersion().format());
  
  return response;
 }


 /**
 * Entity streaming a file's content, starting from an offset, with upload progress notifications.
 */
class IOStreamEntityWithProgMonitor extends AbstractHttpEntity implements Cloneable {

    protected final File file;
    private ITransferInfo listener;
    /**
     * Bytes skipped at the start of each write, so a partial upload can resume part-way through
     * the file.
     */
    private long bytesOffset;
    /**
     * Counter passed to the listener; reset to zero after the skip, so it counts only the bytes
     * sent in the current write.
     */
    private long transferredBytes;
    /**
     * Opened at construction when initStream is true; writeTo closes it and sets it to null, so
     * every later write opens the file again.
     */
    private InputStream inStream = null;
    private String md5Hash;
    private long fileSize;

    /**
     * Throws IllegalArgumentException for a missing file. fileSize is stored as given and reported
     * as the content length, so it must equal the bytes writeTo sends, the file length minus
     * bytesOffset. If the eager open fails, the error is only logged and writeTo opens the file
     * later.
     */
    public IOStreamEntityWithProgMonitor(final File file, final long bytesOffset, final String contentType, ITransferInfo listener, boolean initStream, String md5Hash, long fileSize) {
        super(contentType, "UTF-8");
        if (file == null || !file.exists())
          throw new IllegalArgumentException("File must exist.");
        this.file = file;
        this.md5Hash = md5Hash;
        this.fileSize = fileSize;
        if (initStream)
          try {
            inStream = new BufferedInputStream(new FileInputStream(file));
          } catch (FileNotFoundException e) {
            RxLogWriter.LOG.catching(e);
          }
        this.bytesOffset = bytesOffset;
        this.listener = listener ;
        this.transferredBytes = 0;
    }

    /**
     * Declared repeatable, so the client may resend the body; writeTo reopens the file whenever
     * its stream has been closed.
     */
    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return this.fileSize;
    }

    /**
     * Returns the eager stream while it is still open, or else a new stream over the whole file,
     * with no offset applied.
     */
    @Override
    public InputStream getContent() throws IOException {
      if (inStream != null ) return inStream; 
      return new BufferedInputStream(new FileInputStream(this.file));
    }
    
    public String getMd5Hash() {
      return md5Hash;
    }

    /**
     * Copies the file from bytesOffset to the end into outstream, notifying the listener at the
     * start and then about every fiftieth of fileSize. Copy errors are logged, not thrown, so the
     * caller sees a normal return even after a partial write. Both streams, the caller's outstream
     * included, are closed in finally.
     */
    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        
        if (inStream == null)
         inStream = new BufferedInputStream(new FileInputStream(this.file));
        
        RxLogWriter.LOG.debug("Initialized stream for file: "+this.file);
        
        try {
            int chunkSize = 4096;
            byte[] tmp = new byte[chunkSize];
            int l;
            // The step is rounded down to whole 4096-byte chunks: fileSize 10000000 gives 200000,
            // rounded to 196608. Files under 204800 bytes give 0 and get no progress reports while
            // the copy runs.
            long updateStep = fileSize/50/chunkSize*chunkSize;
            long skipped = 0;
            if (bytesOffset > 0)
            {
             // skip may skip fewer bytes than asked; the actual count is only logged.
             skipped = inStream.skip(this.bytesOffset);
             this.transferredBytes = skipped;
            }
            
            // Resetting after the skip makes the first notification report 0, and later counts
            // leave out the offset.
            if (this.transferredBytes > 0)
              this.transferredBytes = 0;
            
            notifyListener();
            
            RxLogWriter.LOG.debug("'InputStreamEntityWithProgressBar', bytesOffset: "+this.bytesOffset+", actual skipped: "+skipped);
            
            while ((l = inStream.read(tmp)) != -1) {
                outstream.write(tmp, 0, l);
                this.transferredBytes += l;
                // A report fires only when the running count lands exactly on a multiple of the
                // step; full 4096-byte reads reach 196608, 393216 and so on.
                if (updateStep>0 && (this.transferredBytes%updateStep == 0))
                 notifyListener();
            }
            RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Flushing output stream, transferredBytes: "+this.transferredBytes);
            outstream.flush();
        } catch (Exception e) {
         RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: ERROR occurred during upload: " + e.getMessage());
         RxLogWriter.LOG.catching(e);
        }
        finally
        {
         RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Closing streams");
         outstream.close();
         inStream.close();
         // Cleared so that the next writeTo, for example on a resend, opens the file anew.
         inStream = null;
         RxLogWriter.LOG.debug("InputStreamEntityWithProgressBar: Input and output streams closed.");

        }
    }

    /**
     * A listener that throws is dropped for the rest of this entity's life, so one failure stops
     * all further reports.
     */
    private void notifyListener() {
        if (listener != null)
        {
          try {
           RxLogWriter.LOG.debug("Transferred partion of file: "+this.transferredBytes);
           listener.transferred(this.transferredBytes);
          }
          catch (Exception e) // catch possible socket exception
          {
           RxLogWriter.LOG.debug("Cannot update transfer state to client: (e) "+e.getMessage());
           listener = null;
          }
        }
    }

    /**
     * Returning false marks the content as readable again, in line with isRepeatable.
     */
    public boolean isStreaming() {
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Closes only the stream opened at construction; writeTo already closes and clears the stream
     * it uses.
     */
    public void close() throws IOException {
      if (inStream != null) 
        inStream.close();
    }

}

/**
 * A missing header comes back from getHeader as "", which reads as false. parseBoolean returns
 * true only for "true", in any letter case, so "yes" or "1" read as false.
 */
public static boolean getBooleanHeader(HttpResponse request, String searchName)
 {
   boolean booleanHeader = false;
   String stringHeader = getHeader(request, searchName);
   try
   {
    booleanHeader = Boolean.parseBoolean(stringHeader);
   }
   catch (NumberFormatException nfe) {
    RxLogWriter.LOG.catching(nfe);
    booleanHeader = false;
   }
   
   return booleanHeader;
 }

/**
 * Same rule for a map. A missing key gives null, which also reads as false; unlike the Header[]
 * lookup, the key match is case-sensitive.
 */
public static boolean getBooleanHeader(HashMap<String, String>headers, String searchName)
{
  boolean booleanHeader = false;
  String stringHeader = headers.get( searchName );
  try
  {
   booleanHeader = Boolean.parseBoolean(stringHeader);
  }
  catch (NumberFormatException nfe) {
   RxLogWriter.LOG.catching(nfe);
   booleanHeader = false;
  }
  
  return booleanHeader;
}

 /**
  * Returns 0 for a missing header or a value that is not an integer, logging the parse error; "42"
  * gives 42 and "4.2" gives 0.
  */
 public static int getIntHeader(HttpResponse request, String searchName)
 {
  int intHeader = 0;
  String stringHeader = getHeader(request, searchName);
  try
  {
   intHeader = stringHeader != "" ? Integer.parseInt(stringHeader) : 0;
  }
  catch (NumberFormatException nfe) {
   RxLogWriter.LOG.catching(nfe);
   intHeader = 0;
  }
  
  return intHeader;
 }
 
 /**
  * Same as getIntHeader but parses a long, for values beyond the int range such as large file
  * lengths.
  */
 public static long getLongHeader(HttpResponse request, String searchName)
 {
   long longHeader = 0;
   String stringHeader = getHeader(request, searchName);
   try
   {
    longHeader = stringHeader != "" ? Long.parseLong(stringHeader) : 0;
   }
   catch (NumberFormatException nfe) {
    RxLogWriter.LOG.catching(nfe);
    longHeader = 0;
   }
   
   return longHeader;
 }
 
 /**
  * Scans every header of the response; the actual matching, case-insensitive, is done by the
  * Header[] overload.
  */
 public static String getHeader(HttpResponse request, String searchName)
 {
   String headerValue = "";
   Header[] headers = request.getHeaders();
   return getHeader(headers,searchName);
 }
 
 /**
  * Returns null, not "", for a missing key, and matches the key case-sensitively.
  */
 public static String getHeader(HashMap<String, String> headers, String searchName)
 {
  return headers.get(searchName);
 }
 
 /**
  * Compares names ignoring case and returns "" when none match; when a name repeats, the last
  * match wins, so two Case_Id headers return the second value.
  */
 public static String getHeader(Header[] headers, String searchName)
 {
   String headerValue = "";
   for (Header header : headers) {
       String headerName = header.getName();
       if (headerName.equalsIgnoreCase(searchName)) {
       	headerValue = header.getValue();
       }
   }
   return headerValue;
 }

 /**
  * HEADERS IN USE
  */
//rx header names
 public static final String HEADER_CONTAINER = "Container";
 public static final String HEADER_FILENAME = "File_Name";
 public static final String HEADER_FILE_LENGTH = "File_Length";
 public static final String HEADER_ENABLE_CDN = "Enable_Cdn_Uri";
 public static final String HEADER_CDN_URI = "Cdn_Uri";
 public static final String HEADER_USER_NAME = "User_Name";
 public static final String HEADER_ACCOUNT_SIZE_USED = "Account_Size_Used";
 public static final String HEADER_KONAKART_ID = "Konakart_Id";
 public static final String HEADER_PARAM_NUMBER = "Param_Number";
 public static final String HEADER_PARAM_VALUE = "Param_Value";
 public static final String HEADER_RESPONSE_STRING = "Response_String";
 public static final String HEADER_CASE_TYPE = "Case_Type";
 public static final String HEADER_FILE_NUMBER = "File_Number";
 public static final String HEADER_URL_PATH = "Url_Path";
 public static final String HEADER_RECEIVER_EMAIL = "Receiver_Email";
 public static final String HEADER_CASE_ID = "Case_Id";
 public static final String HEADER_STARTING_BYTE = "Starting_Byte";
 public static final String HEADER_USER_PRODUCT = "User_Product";
 public static final String HEADER_MESSAGE_BODY = "Message_Body";
 public static final String HEADER_MESSAGE_SUBJECT = "Message_Subject";
 public static final String HEADER_SENDER_EMAIL = "Sender_Email";
 public static final String HEADER_DESCRIPTION = "Description";
 public static final String HEADER_FILE_PW = "File_Pw";
 public static final String HEADER_PATIENT_NAME = "Patient_Name";
 public static final String HEADER_PUBLIC_KEY = "Public_Key";
 public static final String HEADER_AUTH_UUID = "Auth_Uuid";
 public static final String HEADER_CHECKSUM = "Checksum";
 /**
  * Sent on every request by addCommonHeaders, together with the version number, OS, OS version,
  * Java version and architecture headers.
  */
 public static final String HEADER_RX_VERSION = "Romexis_Version";
 public static final String HEADER_RETURN_TEMP_URI = "Return_Temp_Uri";
 public static final String HEADER_TEMP_URI = "Temp_Uri";
 public static final String HEADER_DATE_FROM = "Date_From";
 public static final String HEADER_ORDER_STATUS = "Order_Status";
 public static final String HEADER_ACCOUNT_SIZE = "Account_Size";
 public static final String HEADER_CASE_STATUS = "Case_Status";
 public static final String HEADER_MILLISS_TO_WAIT = "Millis_To_Wait";
 public static final String HEADER_PERMISSION_TO_START = "Permission_To_Start";
 public static final String HEADER_DOWNLOAD_METHOD = "Download_Method";
 public static final String HEADER_RX_VERSION_NUMBER = "Romexis_Version_Number";
 public static final String HEADER_ENCRYPTION_LEVEL = "Case_Handling_Number";
 public static final String HEADER_IS_MOBILE_CLIENT = "Is_Mobile_Client";
 public static final String HEADER_CONN_TEST_RESULT = "Conn_Test_Result";
 /**
  * Filled by addCommonHeaders from position 1 of the connection's license identifier array;
  * positions 0 and 2 feed License_Id and Order_Number.
  */
 public static final String HEADER_UNIQUE_LICENSE_ID = "Unique_License_Id";
 public static final String HEADER_ORDER_NUMBER = "Order_Number";
 public static final String HEADER_EXPIRE_DATE = "Expire_Date";
 public static final String HEADER_SYSTEM_INFO_CHECKSUM = "System_Info_Checksum";
 public static final String HEADER_REG_FAIL_ERROR_CODE = "Reg_Fail_Error_Code";
 public static final String HEADER_CASE_LIST_TIMESTAMP = "Case_List_Timestamp";
 public static final String HEADER_USER_ID = "User_Id";
 public static final String HEADER_CONTACT_EMAIL = "Contact_Email";
 public static final String HEADER_COMPANY = "Company";
 public static final String HEADER_CITY = "City";
 public static final String HEADER_FIRST_NAME = "First_Name";
 public static final String HEADER_LAST_NAME = "Last_Name";
 public static final String HEADER_STATUS = "Status";
 public static final String HEADER_ACCEPT_REVERSED = "Accept_Reversed";
 public static final String HEADER_SHOW_IN_SEARCHES = "Show_In_Searches";
 public static final String HEADER_REVERSE_CHARGED = "Reverse_Charged";
 public static final String HEADER_PROMOTION_ID = "Promotion_Id";
 public static final String HEADER_ORDER_YEARS = "Order_Years";
 public static final String HEADER_COUNTRY = "Country";
 public static final String HEADER_COUPON_CODE = "Coupon_Code";
 public static final String HEADER_FECODE = "Fecode";
 public static final String HEADER_RX_OS = "Romexis_Run_Os";
 public static final String HEADER_PUBLIC_KEY_EXIST = "Pub_Key_Exist";
 public static final String HEADER_CLIENT_TYPE = "Client_Type";
 public static final String HEADER_CLIENT_VER = "Client_Ver";
 public static final String HEADER_LICENSE_ID = "License_Id";
 public static final String HEADER_LIC_LIMITED_EXPORT = "License_Limited_Export";
 public static final String HEADER_LEAVE_CONN_IDLE = "Leave_Conn_Idle";
 public static final String HEADER_CASELIST_UPDATE_DELAY = "Caselist_Update_Delay";
 public static final String HEADER_CASE_TIMESTAMP = "Case_Timestamp";
 public static final String HEADER_BEGIN_OPERATION = "Begin_Operation";
 public static final String HEADER_DONE_OPERATION = "Done_Operation";
 public static final String HEADER_LIC_BINDINGS_LEFT = "Lic_Bindings_Left";
 public static final String HEADER_OPERATION_SUCCESSFUL = "Operation_Successful";
 public static final String HEADER_GET_CHANGED_ONLY = "Get_Changed_Only";
 public static final String HEADER_RETRY_UPLOAD_DELAY = "Retry_Upload_Delay";
 public static final String HEADER_LIC_RD_TEST_LICENSE = "Lic_Rd_Test_Lic";
 public static final String HEADER_LIC_IN_USE = "Lic_In_Use";
 public static final String HEADER_ORDER_MONTHS = "Order_Months";
 public static final String HEADER_CREATOR_ID = "Creator_Id";
 public static final String HEADER_TIMEZONE_ID = "Timezone_Id";
 public static final String HEADER_SMILE_DESIGN = "Smile_Design";
 public static final String HEADER_PROCESSED_IMAGES = "Processed_Images";
 public static final String HEADER_ACTIVATION_DATE = "Activation_Date";
 public static final String HEADER_ACTIVATION_TIME = "Activation_Time";
 public static final String HEADER_LIC_IS_ACTIVATED = "Lic_Is_Activated";
 public static final String HEADER_CLIENT_LICENSE_MANAGER = "Cli_Lic_Man";
 public static final String HEADER_LIC_MANAGER_INSTANCE = "Lic_Manager_Instance";
 public static final String HEADER_PRIOR_CASE_ID = "Prior_Case_Id";
 public static final String HEADER_IS_MASTER_CASE = "Is_Master_Case";
 public static final String HEADER_IS_LAST_PART = "Is_Last_Part";
 public static final String HEADER_JAVA_VERSION = "Java_Version";
 public static final String HEADER_RX_OS_VER = "Romexis_Run_Os_Ver";
 public static final String HEADER_RX_SYS_ARCH = "System_Arch";
 public static final String HEADER_ERROR_CODE = "Error_Code";
 public static final String HEADER_ERROR_MESSAGE = "Error_Message";
 public static final String HEADER_PATIENT_UUID = "Pot_Uuid";
 public static final String HEADER_SESSION_ID = "Event_Id";
 public static final String HEADER_GRACE_PERIOD_LEN = "Grace_Period_Length";
 public static final String HEADER_ONLINE_LICENSE = "Online_License";
 public static final String HEADER_BW_COMPATIBLE_CASE = "Is_Bw_Compatible";
 public static final String HEADER_ACTIONS_ENABLED = "Actions_Enabled";
 public static final String HEADER_CAD_CAM = "Cad_Cam";
 public static final String HEADER_DATA_TYPE = "Data_Type";
 public static final String HEADER_SYSTEM_INFO_ARRAY = "System_Info_Array";
 public static final String HEADER_WORKSTATION_NAME = "Workstation_Name";
 public static final String HEADER_FORCE_UPDATE = "Force_Update"; 
 public static final String HEADER_LIC_IS_DISABLED = "Lic_Disabled";
 public static final String HEADER_TRY_UNBIND_CURRENT_LIC = "Try_Unbind_Lic";
 public static final String HEADER_IS_ANONYMIZED = "Is_Anonymized";
 public static final String HEADER_RX_LICENSE_VERSION = "Romexis_License_Version";
 public static final String HEADER_HALT_CONNECTIONS_DELAY = "Halt_Connections_Delay";
 
 
 /**
  * Appends six version and platform headers, then up to three license headers from the
  * connection's identifier array: index 0 as License_Id, index 1 as Unique_License_Id and index 2
  * as Order_Number. Each one is skipped when it is absent, null or empty, so {"A", "", "C"} adds
  * only License_Id and Order_Number. It changes the request it is given and returns that same
  * object.
  */
 public synchronized HttpUriRequestBase addCommonHeaders(HttpUriRequestBase method) {
 	method.addHeader(HEADER_JAVA_VERSION,m_java_version);
 	method.addHeader(HEADER_RX_VERSION,m_rx_version);
 	method.addHeader(HEADER_RX_VERSION_NUMBER,m_rx_version_number);
 	method.addHeader(HEADER_RX_OS,m_rx_running_os);
 	method.addHeader(HEADER_RX_OS_VER,m_rx_running_os_ver);
 	method.addHeader(HEADER_RX_SYS_ARCH,m_rx_sys_arch);

 	String[] licenseIdentifiers = m_cloudConnection.getLicenseIdentifiers();
 	if (licenseIdentifiers != null)
 	{
  	if (licenseIdentifiers.length > 0 && licenseIdentifiers[0] != null && !licenseIdentifiers[0].isEmpty())
  	 method.addHeader(HEADER_LICENSE_ID,licenseIdentifiers[0]);
  	if (licenseIdentifiers.length > 1 && licenseIdentifiers[1] != null && !licenseIdentifiers[1].isEmpty())
  	 method.addHeader(HEADER_UNIQUE_LICENSE_ID,licenseIdentifiers[1]);
  	if (licenseIdentifiers.length > 2 && licenseIdentifiers[2] != null && !licenseIdentifiers[2].isEmpty())
  	 method.addHeader(HEADER_ORDER_NUMBER,licenseIdentifiers[2]);
 	}
 	
 	return method;
 }
 
 /**
  * True from createEntity until executePostFileStream finishes with the entity for this bare file
  * name; a null or empty name gives false.
  */
 public boolean isFileUploading(String fileName)
 {
  if (fileName != null && !fileName.isEmpty())
   return uploadEntityMap.containsKey(fileName);
  
  return false;
 }
 
 /**
  * True while a download into a file with this bare name is running in executeGetFile; a null or
  * empty name gives false.
  */
 public boolean isFileDownloading(String fileName)
 {
  if (fileName != null && !fileName.isEmpty())
   return fileDownloaderMap.containsKey(fileName);
  
  return false;
 }


}
