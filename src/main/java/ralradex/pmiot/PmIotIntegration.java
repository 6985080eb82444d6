/*
 * Keeps one process-wide connection to a remote IoT service. It picks the API and auth endpoints
 * from global settings, runs an OAuth device-authorization flow through OAuthClient, keeps the
 * tokens in KeyVault and refreshes them, and posts queued events and client location mappings over
 * HTTP. Control enters through handleEvent, which is driven by ConnectionEvent values: it moves
 * m_currentState and updates the status fields that callers poll through getAuthEventStatus,
 * getAuthEventString and getNextEvent. setBaseProxy must be called before init, and init must run
 * before other events, because it sets the URIs, the device id and the token URI. State is shared
 * with the scheduled inner services without locks; only the event queue and the location cache are
 * concurrent maps.
 */
package ralradex.pmiot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.oauth.OAuthClient;
import ralradex.oauth.OAuthDeviceAuthorizationResponse;
import ralradex.oauth.OAuthTokenRequestResponse;
import ralradex.tools.KeyVault;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;

/**
 * Used as a singleton through getInstance; the inner executor services call back into this same
 * object, so every field below is shared between caller threads and scheduler threads.
 */
public class PmIotIntegration {

  /**
   * Created lazily by getInstance and never replaced afterwards.
   */
  private static PmIotIntegration m_instance;
  /**
   * One OAuth client serves both device-authorization and token requests. Its token URI and
   * device-authorization URI are rewritten in init, START_CONNECTION and DEVICE_AUTHORIZATION, so
   * those endpoints always follow the current auth URI.
   */
  private OAuthClient             m_oauthClient         = new OAuthClient( "romexis" );
  /**
   * Starts as UNDEFINED so that the first CHECK_CONNECTION_STATUS goes on to inspect the stored
   * token.
   */
  private ConnectionState         m_currentState        = ConnectionState.UNDEFINED;
  /**
   * Status fields that handleEvent resets on every call. A UI can poll them after an event to
   * learn the outcome, the message and which event it should trigger next.
   */
  private EventStatus             m_eventStatus;
  private String                  m_eventString;
  private ConnectionEvent         m_nextEvent;
  /**
   * Becomes true only when init reaches its last line, so an exception earlier in init leaves it
   * false.
   */
  private boolean                 m_initDone            = false;

  /**
   * Filled either from the device-authorization response or, at startup, from global setting 2505,
   * where performStartConnection persists it.
   */
  private String                              m_deviceCode;
  private String                              m_userCode;
  private String                              m_verificationUri;
  /**
   * The access token is sent as the Bearer header in every HTTP call below and is parsed by
   * getAccountId.
   */
  private String                              m_accessToken;
  /**
   * Token lifetime in seconds as the server returned it; storeToken multiplies it by 1000 to
   * compute the expiration in milliseconds.
   */
  private Long                                m_expiresIn;
  private String                              m_refreshToken;
  /**
   * Outgoing event queue. Every submitted object gets a fresh random UUID as its key, so the same
   * object submitted twice is sent twice. Entries leave the queue only when submitEvents removes
   * them.
   */
  private ConcurrentHashMap< UUID, Object >   m_events              = new ConcurrentHashMap<>( );

  /**
   * Cache of client id to a three-item list in the fixed order location id, location name, account
   * name; getClientLocationInfo reads indices 0 to 2 in that order.
   */
  private ConcurrentHashMap< String, ArrayList< String > > m_clientLocationInfo = new ConcurrentHashMap<>( );

  /**
   * Deadline for the device-authorization polling loop, computed as the time of the device request
   * plus its expires_in seconds.
   */
  private Instant                             m_authProcessExpiresIn;

  /**
   * Both URIs stay empty until init runs. Every endpoint is built by string concatenation onto
   * these values.
   */
  private String                              m_taltalorIotBaseUri  = new String( );
  private String                              m_taltalorIotAuthUri  = new String( );

  private IBaseProxy                          m_baseProxy;

  /**
   * Read from global setting 2504, or generated and persisted by SET_DEVICE_ID; it is stamped onto
   * every outgoing tracking event.
   */
  private String                              m_rxServerTaltalorIotDeviceId;

  /**
   * Connection states written by handleEvent and its helpers. DISCONNECTED marks a manual disable:
   * requestToken and checkToken never overwrite it with CONNECTED or READY_FOR_CONNECTION, and
   * submitEvents sends nothing while it holds.
   */
  public enum ConnectionState {

    UNDEFINED,
    DISCONNECTED,
    READY_FOR_CONNECTION,
    CONNECTING,
    CONNECTED,
    INTERRUPTED,
    ERROR

  }

  /**
   * Events dispatched by handleEvent. UNDEFINED has no case, so passing it ends in the default
   * branch and throws IllegalArgumentException.
   */
  public enum ConnectionEvent {

    UNDEFINED,
    CHECK_CONNECTION_STATUS,
    START_CONNECTION,
    DEVICE_AUTHORIZATION,
    STORE_TOKEN,
    CHECK_TOKEN,
    REFRESH_TOKEN,
    DISABLE_CONNECTION,
    RESUME_CONNECTION,
    SUBMIT_EVENT,
    CHANGE_URI,
    CONNECTION_ERROR,
    INTERRUPT_CONNECTION,
    SET_DEVICE_ID,
    CHECK_LOCATION_INFO_FROM_TALTALOR_IOT,
    DELETE_TOKEN

  }

  /**
   * Result of the most recent event. IN_PROGRESS is set at the start of every handleEvent call and
   * replaced by SUCCESS or FAIL only on some paths.
   */
  public enum EventStatus {

    UNDEFINED,
    IN_PROGRESS,
    SUCCESS,
    FAIL

  }

  /**
   * Get singelton instance of this class
   * 
   * @return instance of PmIotIntegration
   */
  public static synchronized PmIotIntegration getInstance( ) {
    // The method is synchronized, so concurrent first calls cannot create two instances.
    if ( m_instance == null ) {
      m_instance = new PmIotIntegration();
    }

    return m_instance;
  }

  /**
   * Init connection URIs, device id and connection state
   */
  public void init( ) {
    // init needs the proxy to write global settings, both here and in SET_DEVICE_ID, so it fails
    // fast before touching any state.
    if ( m_baseProxy == null ) {
      throw new IllegalStateException( "Base Proxy is not defined. Set Base Proxy before init." );
    }

    // Check if default or custom uri for Taltalor Iot is in use and forward
    // request to right virtual host
    if ( RxSettings.getGN( 2502, 1 ) == 1 ) {
      // The setting defaults to 1 when it is absent, so an unconfigured installation uses the
      // default endpoints.
      m_taltalorIotBaseUri = "https://api.iot.vendor.example";
      m_taltalorIotAuthUri = "https://auth.iot.vendor.example/realms/insights/protocol/openid-connect";
    }
    else {
      // Template for the auth host. {env} is replaced below with "dev" or "staging", depending on
      // which substring the custom base URI contains.
      String customizeUri = "https://keycloak-{env}.vendor.example";
      String customUri = RxSettings.getGS( 2503, "" );

      // isValidURI only checks that the string parses, so a relative string such as "abc" passes.
      // An empty or unparsable value falls back to the default endpoints for this run and writes 0
      // to setting 2502.
      if ( customUri.isEmpty( ) || !isValidURI( customUri ) ) {
        RxLogWriter.LOG.info( "Custom URI(" + customUri + ") was chosen for Taltalor Iot connection but the custom URI is empty or invalid. " +
                              "Defaulting to default URI until URI is changed." );

        RxSettings.insertOrUpdateSettingToGlobalSettings( 2502, 0, m_baseProxy );

        m_taltalorIotBaseUri = "https://api.iot.vendor.example";
        m_taltalorIotAuthUri = "https://auth.iot.vendor.example/realms/insights/protocol/openid-connect";
      } 
      else {
        m_taltalorIotBaseUri = customUri;

        if ( m_taltalorIotBaseUri.contains( "dev" ) ) {
          m_taltalorIotAuthUri = customizeUri.replace( "{env}", "dev" ) + "/realms/insights/protocol/openid-connect";
          RxLogWriter.LOG.info( "Changing IoT integration auth uri to: " + m_taltalorIotAuthUri );
        } 
        else if ( m_taltalorIotBaseUri.contains( "staging" ) ) {
          m_taltalorIotAuthUri = customizeUri.replace( "{env}", "staging" ) + "/realms/insights/protocol/openid-connect";
          RxLogWriter.LOG.info( "Changing IoT integration auth uri to: " + m_taltalorIotAuthUri );
        } 
        else {
          // Any other custom base URI still authenticates against the default auth host, which is
          // logged as an error.
          m_taltalorIotAuthUri = "https://auth.iot.vendor.example/realms/insights/protocol/openid-connect";
          RxLogWriter.LOG.error( "Changing IoT integration auth uri to default URI: " + m_taltalorIotAuthUri +
                                 ". Custom IoT integratin API URI assigned which doesn't contain supported format for auth URI." );
        }

        RxLogWriter.LOG.info( "Using following custom base URI for Taltalor Iot connection: " + m_taltalorIotBaseUri );
        RxLogWriter.LOG.info( "Using following custom auth URI for Taltalor Iot connection: " + m_taltalorIotAuthUri );
      }
    }

    // The device id must exist before any event submission; this step may write to the settings
    // through m_baseProxy.
    handleEvent( ConnectionEvent.SET_DEVICE_ID );

    // The token URI is set before CHECK_CONNECTION_STATUS so that a refresh triggered by
    // checkToken already has an endpoint.
    m_oauthClient.setTokenUri( m_taltalorIotAuthUri + "/token" );

    // Get device code from global settings (if present)
    String deviceCode = RxSettings.getGS( 2505, "" );

    // Check if device code is set in global settings
    if ( deviceCode.isEmpty( ) ) {
      RxLogWriter.LOG.debug( "No IoT device code stored in global settings" );
    } else {
      m_oauthClient.setDeviceAuthorizationUri( deviceCode );
      m_deviceCode = deviceCode;
    }

    // Start connection based on token state
    handleEvent( ConnectionEvent.CHECK_CONNECTION_STATUS );

    // set event submission services
    PmIotEventSubmissionService.getInstance( ).init( );

    // Reached only if every step above returned without throwing.
    m_initDone = true;
  }

  /**
   * Service that runs token refresh tasks
   */
  public class TokenRefreshExecutorService {

    /**
     * One single-thread scheduler for each service instance; nothing here shuts it down.
     */
    private ScheduledExecutorService executor;

    /**
     * Constructing the service starts the schedule at once.
     */
    public TokenRefreshExecutorService( ) {
      try {
        executor = Executors.newScheduledThreadPool( 1 );

        // First run five minutes after construction, then every 120 minutes at a fixed rate.
        executor.scheduleAtFixedRate( new Runnable( ) {

          @Override
          public void run( ) {
            // The catch is needed because scheduleAtFixedRate cancels all later runs once a task
            // throws.
            try {
              // Check token only if connection status is in known state
              if ( m_currentState == ConnectionState.CONNECTED || m_currentState == ConnectionState.ERROR ) {
                // CHECK_TOKEN runs only in CONNECTED or ERROR. A disabled, interrupted or
                // not-yet-authorized connection is left alone, so the periodic refresh never
                // starts authentication by itself.
                PmIotIntegration.getInstance( ).handleEvent( ConnectionEvent.CHECK_TOKEN );
              }

            } catch ( Exception e ) {
              RxLogWriter.LOG.catching( e );
            }
          }
        }, 5, 120, TimeUnit.MINUTES );
      } catch ( Exception e ) {
        RxLogWriter.LOG.catching( e );
      }
    }
  }

  /**
   * Service that runs tasks using client id and hostname (=computer name)
   * which are used when syncing location on server <br>
   * This service is used to update client location data
   */
  public class LocationInfoRefreshExecutorService {

    private ScheduledExecutorService executor;

    /**
     * Constructing the service starts the schedule; unlike the token service, the task has no
     * catch, so an exception thrown out of run stops every later run.
     */
    public LocationInfoRefreshExecutorService( ) {
      try {
        executor = Executors.newScheduledThreadPool( 1 );

        // First run one minute after construction, then every five minutes.
        executor.scheduleAtFixedRate( new Runnable( ) {

          @Override
          public void run( ) {
            // Query location info for every client in hashmap if connected to
            // Taltalor Iot and we have access token
            if ( m_currentState == ConnectionState.CONNECTED && m_accessToken != null ) {
              // Iterating a ConcurrentHashMap is weakly consistent, so entries that the lookup
              // below adds or replaces during the loop cause no ConcurrentModificationException.
              m_clientLocationInfo.entrySet( ).stream( ).forEach( clientLocationInfo -> {
                String client = clientLocationInfo.getKey( );
                RxLogWriter.LOG.info( "Refreshing client location info from Taltalor Iot for client " + client );
                // Only the client id is passed, so hostname is null and the event refreshes the
                // cached mapping without ever posting a new one.
                PmIotIntegration.this.handleEvent( ConnectionEvent.CHECK_LOCATION_INFO_FROM_TALTALOR_IOT, client );

                PmIotIntegration.getInstance( ).getClientLocationInfo( clientLocationInfo.getKey( ) );
              });
            }
          }
        }, 1, 5, TimeUnit.MINUTES );
      } catch ( Exception e ) {
        RxLogWriter.LOG.catching( e );
      }
    }
  }

  /**
   * Handle event and perform task based on given event-type
   * 
   * @param event event type
   * @param args extra arguments
   */
  public void handleEvent( final ConnectionEvent event, final Object... args ) {
    // Every call, nested ones included, resets these three fields. After a chain such as
    // REFRESH_TOKEN then STORE_TOKEN, callers see only the result of the last nested event.
    setAuthEventStatus( EventStatus.IN_PROGRESS );
    setAuthEventString( "Running" );
    setNextEvent( ConnectionEvent.UNDEFINED );

    switch ( event ) {
      // Other states are handled by the periodic tasks or by explicit events. After
      // RESUME_CONNECTION or INTERRUPT_CONNECTION the state is UNDEFINED again, so the token is
      // re-checked.
      case CHECK_CONNECTION_STATUS:
        // in other states the periodic tasks take care of the token
        if ( m_currentState == ConnectionState.UNDEFINED ||
             m_currentState == ConnectionState.DISCONNECTED ) {
          handleEvent( ConnectionEvent.CHECK_TOKEN );
        }
        break;
      case START_CONNECTION:
        // After a successful device request, performStartConnection sets next event
        // DEVICE_AUTHORIZATION. Nothing here fires that event; the caller must send it so the
        // polling can run.
        m_currentState = ConnectionState.CONNECTING;
        m_oauthClient.setDeviceAuthorizationUri( m_taltalorIotAuthUri + "/auth/device" );
        performStartConnection( );
        break;
      case DEVICE_AUTHORIZATION:
        // Device authorization called -> set uri for token fetching
        m_oauthClient.setTokenUri( m_taltalorIotAuthUri + "/token" );

        RxLogWriter.LOG.info( "Starting token query. Waiting for valid token or interruption." );

        // Blocks the calling thread and polls every three seconds. The loop ends when a token
        // arrives, when the deadline passes, when requestToken's refused-refresh-token branch
        // returns true, or when another thread sets INTERRUPTED through INTERRUPT_CONNECTION. With
        // expires_in 600, that is at most about 200 polls.
        while ( getCurrentState( ) != ConnectionState.INTERRUPTED ) {
          if ( requestToken( ) ) {
            RxLogWriter.LOG.info( "Token fetched" );
            break;
          } else {
            // check timestamp
            if ( m_authProcessExpiresIn.isBefore( Instant.now( ) ) ) {
              setAuthEventStatus( EventStatus.FAIL );
              setNextEvent( ConnectionEvent.CONNECTION_ERROR );
              setAuthEventString( "User authentication timeout" );
              RxLogWriter.LOG.error( "User authentication timeout" );
              break;
            }
            try {
              Thread.sleep( 3000 );
            } catch ( InterruptedException e ) {
              RxLogWriter.LOG.catching( e );
            }
          }
        }

        // The check is repeated after the loop because the loop can end through a token, a timeout
        // or an interruption; only the interruption overrides the status with FAIL.
        if ( getCurrentState( ) == ConnectionState.INTERRUPTED ) {
          setAuthEventStatus( EventStatus.FAIL );
          setAuthEventString( "Connection attempt interrupted by Romexis Client" );
          RxLogWriter.LOG.info( "Connection attempt interrupted by Romexis Client" );
        }

        // Call next event if available
        if (getNextEvent( ) == ConnectionEvent.STORE_TOKEN ) {
          handleEvent( ConnectionEvent.STORE_TOKEN );
        }
        break;
      case STORE_TOKEN:
        // storeToken returns false only when KeyVault is not accessible, which turns this event's
        // status into FAIL.
        if ( storeToken( ) ) {
          RxLogWriter.LOG.info( "Taltalor Iot token stored" );
          setAuthEventStatus( EventStatus.SUCCESS );
        } else {
          setAuthEventStatus( EventStatus.FAIL );
        }
        break;
      case CHECK_TOKEN:
        checkToken( );
        break;
      case REFRESH_TOKEN:
        RxLogWriter.LOG.info( "Refreshing Taltalor Iot token" );
        // Uses m_refreshToken, which checkToken loaded from KeyVault just before it triggered this
        // event.
        requestToken( true );
        // Success is read from next event and not from the return value, because requestToken also
        // returns true when the server refuses the refresh token, and in that case next event
        // stays UNDEFINED.
        if ( getNextEvent( ) == ConnectionEvent.STORE_TOKEN ) {
          RxLogWriter.LOG.info( "Taltalor Iot token refreshed" );
          handleEvent( ConnectionEvent.STORE_TOKEN );
        } else {
          RxLogWriter.LOG.info( "Token refreshing failed" );
          // ERROR is kept when requestToken set it; any other failure lets the user start a new
          // device authorization.
          if ( getCurrentState( ) != ConnectionState.ERROR ) {
            setCurrentState( ConnectionState.READY_FOR_CONNECTION );
          }
        }
        break;
      case DISABLE_CONNECTION:
        // A manual disable: tokens stay stored, but submitEvents abstains and token checks keep
        // this state.
        setCurrentState( ConnectionState.DISCONNECTED );
        break;
      case RESUME_CONNECTION:
        // Resetting to UNDEFINED is what lets CHECK_CONNECTION_STATUS run its token check.
        setCurrentState( ConnectionState.UNDEFINED );
        handleEvent( ConnectionEvent.CHECK_CONNECTION_STATUS );
        break;
      case INTERRUPT_CONNECTION:
        // INTERRUPTED makes a DEVICE_AUTHORIZATION loop running on another thread stop within one
        // three-second sleep; the five-second wait outlasts that sleep before the state is reset.
        setCurrentState( ConnectionState.INTERRUPTED );
        // give time for threads to finish tasks
        try {
          Thread.sleep( 5000 );
        } catch ( InterruptedException e ) {
          RxLogWriter.LOG.catching( e );
        }
        setCurrentState( ConnectionState.UNDEFINED );
        handleEvent( ConnectionEvent.CHECK_CONNECTION_STATUS );
        break;
      case SUBMIT_EVENT:

        // add all events to hashmap
        for ( Object arg : args ) {
          // Each argument is queued on its own, so one call can enqueue several events.
          m_events.put( UUID.randomUUID( ), arg );
        }

        // Check if event service is alive (if not - no scheduled tasks)
        if ( PmIotEventSubmissionService.getInstance( ).getEventSubmissionRunning( ).get( ) ) {
          RxLogWriter.LOG.info( "Event submission task is running. No need to start new task." );
        } 
        else {
          RxLogWriter.LOG.info( "Event submission task is not active for some reason. Starting new task..." );
          PmIotEventSubmissionService.getInstance( ).init( );
        }
        break;
      case CHANGE_URI:
        // Both early returns leave the status IN_PROGRESS, because nothing after the reset at the
        // top of the method is reached.
        if ( args.length < 1 ) {
          RxLogWriter.LOG.error( "Invalid method call. New uri was not provided as argument." );
          return;
        } 
        else {
          String newUri = ( String )args[ 0 ];
          if ( m_taltalorIotBaseUri.equals( newUri ) ) {
            RxLogWriter.LOG.info( "Received Taltalor Iot URI change request but the URI is already the same. Skipping..." );
            return;
          }

          RxLogWriter.LOG.info( "Taltalor Iot URI changed from " + m_taltalorIotBaseUri + " to " + newUri );
          // Only the base URI changes. checkToken compares it with the URI stored beside the
          // token, so after a change the stored token forces a new authentication.
          m_taltalorIotBaseUri = newUri;
          setCurrentState( ConnectionState.READY_FOR_CONNECTION );
        }
        break;
      case SET_DEVICE_ID:
        // An empty setting means no id yet. A new UUID is generated and written through the proxy,
        // then into the local settings cache; if that write fails, the generated id is still used
        // for this run only.
        m_rxServerTaltalorIotDeviceId = RxSettings.getGS( 2504, "" );
        if ( m_rxServerTaltalorIotDeviceId == null || m_rxServerTaltalorIotDeviceId.isEmpty( ) ) {
          // generate device id
          m_rxServerTaltalorIotDeviceId = UUID.randomUUID( ).toString( );

          GlobalSetting gs = new GlobalSetting( );
          gs.setSKey( 2504 );
          gs.setStringValue( m_rxServerTaltalorIotDeviceId );

          try {
            gs = m_baseProxy.replaceGlobalSettingValue( gs );
            RxSettings.replaceGlobalSetting( gs );
          } catch ( Exception e ) {
            RxLogWriter.LOG.catching( e );
          }
        }
        break;
      case CHECK_LOCATION_INFO_FROM_TALTALOR_IOT:
        // check if clientId should be sent to Taltalor Iot
        String romexisClientId = null;
        String hostname = null;

        // One argument is a client id only; two add a hostname, which is needed to post a new
        // mapping; any other count logs an error and returns.
        switch ( args.length ) {
          case 1:
            romexisClientId = ( String )args[ 0 ];
            break;
          case 2:
            romexisClientId = ( String )args[ 0 ];
            hostname = ( String )args[ 1 ];

            break;
          default:
            RxLogWriter.LOG.error( "Invalid method call. No client id nor hostname provided." );
            return;
        }

        // The lookup runs first, so an existing server mapping fills the cache. A POST is sent
        // only when the cache still has no entry for the id, the state is still CONNECTED and a
        // hostname was given.
        if ( getCurrentState( ) == ConnectionState.CONNECTED ) {
          checkLocationInfoFromTaltalorIoT( romexisClientId );

          if ( !m_clientLocationInfo.containsKey( romexisClientId ) && getCurrentState( ) == ConnectionState.CONNECTED && hostname != null ) {
            submitRomexisClientIdToTaltalorIoT( romexisClientId, hostname );
          }
        }
        break;
      case CONNECTION_ERROR:
        setCurrentState( ConnectionState.ERROR );
        break;
      case DELETE_TOKEN:
        deleteToken( );
        break;
      default: {
        // Reached for UNDEFINED, the only constant without a case.
        throw new IllegalArgumentException( "Invalid state: " + m_currentState );
      }
    }
  }

  /**
   * Get device authorization parameters from Taltalor Iot
   */
  private void performStartConnection( ) {
    // Kept outside the try so that the catch can report the server's error message when a response
    // arrived before the failure.
    OAuthDeviceAuthorizationResponse response = null;

    try {
      // call server to get authorization response
      response = m_oauthClient.performDeviceAuthorizationRequest( );

      if ( response == null ) {
        setAuthEventStatus( EventStatus.FAIL );
        setCurrentState( ConnectionState.ERROR );
        setAuthEventString( "Error occured during connection attempt." );
        RxLogWriter.LOG.error( "Error occured during connection attempt." );
        return;
      }

      // check that response fields are valid
      if ( response.validateFields( ) ) {
        // check that uri is valid
        if ( isValidURI( response.getVerificationUri( ) ) ) {
          // The device code is persisted under key 2505, where init reads it on the next start; a
          // failed settings write is only logged.
          m_deviceCode = response.getDeviceCode( );
          m_oauthClient.setDeviceCode( m_deviceCode );

          GlobalSetting gs = new GlobalSetting( );
          gs.setSKey( 2505 );
          gs.setStringValue( m_deviceCode );

          try {
            gs = m_baseProxy.replaceGlobalSettingValue( gs );
            RxSettings.replaceGlobalSetting( gs );
          } catch ( Exception e ) {
            RxLogWriter.LOG.catching( e );
          }

          m_userCode = response.getUserCode( );
          m_verificationUri = response.getVerificationUri( );
          // Deadline for polling. With expires_in 600, the loop in DEVICE_AUTHORIZATION gives up
          // about ten minutes after this line.
          m_authProcessExpiresIn = Instant.now( ).plusSeconds( response.getExpiresIn( ) );

          setAuthEventStatus( EventStatus.SUCCESS );
          // Tells the caller to fire DEVICE_AUTHORIZATION; this method does not call it.
          setNextEvent( ConnectionEvent.DEVICE_AUTHORIZATION );
        } else {
          // Unlike the other failures, this path leaves the state CONNECTING and reports
          // CONNECTION_ERROR only as the suggested next event.
          setAuthEventStatus( EventStatus.FAIL );
          setNextEvent( ConnectionEvent.CONNECTION_ERROR );
          setAuthEventString( "Error occured during connection attempt."
                              + " Invalid URI received from the server: " + response.getErrorMsg( ) );
        }
      } else {
        setAuthEventStatus( EventStatus.FAIL );
        setCurrentState( ConnectionState.ERROR );
        setAuthEventString( "Error occured during connection attempt. Server returned: " + response.getErrorMsg( ) );
        RxLogWriter.LOG.error( "Error occured during connection attempt. Server returned: " + response.getErrorMsg( ) );
      }
    } catch ( Exception e ) {
      // Any exception, including one from the response accessors, ends in ERROR with a FAIL
      // status.
      setAuthEventStatus( EventStatus.FAIL );
      setCurrentState( ConnectionState.ERROR );

      if ( response == null ) {
        setAuthEventString( "Error occured during connection attempt." );
        RxLogWriter.LOG.error( "Error occured during connection attempt." );
      } else {
        setAuthEventString( "Error occured during connection attempt. Error: " + response.getErrorMsg( ) );
        RxLogWriter.LOG.error( "Error occured during connection attempt. Error: " + response.getErrorMsg( ) );
      }

      setAuthEventString( "Error occured during connection attempt." );
      RxLogWriter.LOG.error( "Error occured during connection attempt." );
    }
  }

  /**
   * Send token request to Taltalor Iot authentication gateway<br>
   * Set received tokens to class variables after successful token request
   * 
   * @return result (true = request success with access token, false = request
   *         not yet finished or it failed)
   */
  private boolean requestToken( ) { return requestToken( false ); }

  /**
   * Send token request to Taltalor Iot authentication gateway<br>
   * Set received tokens to class variables after successful token request
   * 
   * @param refresh use refresh token if true
   * @return result (true = request success with access token, false = request
   *         not yet finished or it failed)
   */
  private boolean requestToken( boolean refresh ) {
    try {
      OAuthTokenRequestResponse tokenResponse = null;

      if ( refresh ) {
        // The refresh grant sends the stored refresh token; the device grant below relies on the
        // device code the client received in performStartConnection.
        tokenResponse = m_oauthClient.performTokenRequest( "refresh_token", m_refreshToken );
      } else {
        tokenResponse = m_oauthClient.performTokenRequest( "urn:ietf:params:oauth:grant-type:device_code" );
      }

      // A response with valid fields means a token was issued, and all three token values are
      // replaced together.
      if(tokenResponse.validateFileds( ) ) {
        m_accessToken = tokenResponse.getAccessToken( );
        m_expiresIn = tokenResponse.getExpiresIn( );
        m_refreshToken = tokenResponse.getRefreshToken( );

        setAuthEventStatus( EventStatus.SUCCESS );

        // Set as connected only if this method is not called when disablig connection
        if ( getCurrentState( ) != ConnectionState.DISCONNECTED ) {
          setCurrentState( ConnectionState.CONNECTED );
        }
        // This marker is what DEVICE_AUTHORIZATION and REFRESH_TOKEN check to decide whether to
        // call STORE_TOKEN.
        setNextEvent( ConnectionEvent.STORE_TOKEN );
        return true;

      } else {

        // wait for user to authenticate
        if ( tokenResponse.getError( ).contentEquals( "authorization_pending" ) ) {
          return false;

        } else {
          // check that refresh token is not invalid
          if ( tokenResponse.getErrorDescription( ).contentEquals( "invalid refresh_token" ) ) {
            // change status to ready for connection
            setCurrentState( ConnectionState.READY_FOR_CONNECTION );
            RxLogWriter.LOG.error( "Error occured during token request: " +
                                   tokenResponse.getError( ) + " | " +
                                   tokenResponse.getErrorDescription( ) );
            return true;
          } 
          else {
            // something bad happened -> log and change status as error
            setAuthEventStatus( EventStatus.FAIL );
            setCurrentState( ConnectionState.ERROR );
            setAuthEventString( "Error occured during token request: " +
                                tokenResponse.getError( ) + " | " + tokenResponse.getErrorDescription( ) );
            RxLogWriter.LOG.error( "Error occured during token request: " +
                                   tokenResponse.getError( ) + " | " + tokenResponse.getErrorDescription( ) );
            return false;
          }
        }
      }
    } catch ( Exception e ) {
      // Exceptions, including those from a null response or null error fields, end in ERROR.
      RxLogWriter.LOG.catching( e );

      setAuthEventStatus( EventStatus.FAIL );
      setCurrentState( ConnectionState.ERROR );
      return false;
    }
  }

  /**
   * Store token and related data on KeyVault
   * 
   * @return true or false representing result of store task
   */
  private boolean storeToken( ) {
    try {
      // All times are stored as epoch milliseconds in decimal strings. With the current time at
      // 1,000,000 and m_expiresIn 300, created is 1000000 and expiration is 1300000.
      Long currentTime = System.currentTimeMillis( );

      KeyVault.getInstance( ).setKey(
        "/lib/planmecaiot/token/accesstoken", m_accessToken );
      KeyVault.getInstance( ).setKey(
        "/lib/planmecaiot/token/refreshtoken", m_refreshToken );
      KeyVault.getInstance( ).setKey(
        "/lib/planmecaiot/token/created", Long.toString( currentTime ) );

      Long expiration = currentTime + ( m_expiresIn * 1000 );
      KeyVault.getInstance( ).setKey(
        "/lib/planmecaiot/token/expiration", Long.toString( expiration ) );
      KeyVault.getInstance( ).setKey(
        "/lib/planmecaiot/token/uri", m_taltalorIotBaseUri );

      return true;
    } catch ( KeyVaultNotAccessibleException e ) {
      RxLogWriter.LOG.catching( e );
    }

    return false;
  }

  /**
   * Check stored token (if it exists) and refresh it if it was created more
   * than 24 hours ago or its creation time is unknown
   */
  private void checkToken( ) {
    RxLogWriter.LOG.info( "Checking Taltalor Iot Token" );

    // Only KeyVaultNotAccessibleException and KeyNotFoundException are caught; in both cases the
    // state is left as it was.
    try {
      // check that tokens and expiration time exist -> if not -> launch
      // authenticate
      if ( !KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/accesstoken" ) ||
           !KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/refreshtoken" ) ||
           !KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/expiration" ) ||
           !KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/uri" ) ) {

        // set state as ready for connection only if connection was not
        // manually disabled
        if ( getCurrentState( ) != ConnectionState.DISCONNECTED ) {
          // Any of the four keys missing counts as no token, so a new device authorization is
          // needed; the created key is optional and is not tested here.
          setCurrentState( ConnectionState.READY_FOR_CONNECTION );
          RxLogWriter.LOG.info( "Status: ready for connection" );
        }
        setAuthEventStatus( EventStatus.SUCCESS );

      } else {
        String uriFromKeyVault = KeyVault.getInstance( ).getKey( "/lib/planmecaiot/token/uri" );
        // A token issued for another base URI is not reused: the state becomes
        // READY_FOR_CONNECTION and the stored values are not loaded.
        boolean uriChanged = !uriFromKeyVault.contentEquals( m_taltalorIotBaseUri );

        if ( uriChanged ) {
          RxLogWriter.LOG.info( "Taltalor Iot URI has changed. New authentication is needed. URI from keyvault is: " +
                                uriFromKeyVault + " and current URI is: " + m_taltalorIotBaseUri );
          setCurrentState( ConnectionState.READY_FOR_CONNECTION );
          return;
        }

        // Loaded into memory so that REFRESH_TOKEN and the HTTP calls can use them without going
        // back to KeyVault.
        m_accessToken = KeyVault.getInstance( ).getKey( "/lib/planmecaiot/token/accesstoken" );
        m_refreshToken = KeyVault.getInstance( ).getKey( "/lib/planmecaiot/token/refreshtoken" );

        // get expiration time
        Instant tokenExpires = Instant.ofEpochMilli( Long.parseLong(
          KeyVault.getInstance( ).getKey( "/lib/planmecaiot/token/expiration" ) ) );

        // Zero makes the comparison below true, so a missing created timestamp always triggers a
        // refresh.
        Long scheduledTokenRefresh = 0L;

        if ( KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/created" ) ) {
          // schedule refresh 24 hours after creation time
          Instant tokenCreated = Instant.ofEpochMilli( Long.parseLong(
              KeyVault.getInstance( ).getKey( "/lib/planmecaiot/token/created" ) ) );

          RxLogWriter.LOG.info( "Token created " + ZonedDateTime.ofInstant( tokenCreated, ZoneId.systemDefault( ) ).toString( ) );
          RxLogWriter.LOG.info( "Token expires: " + ZonedDateTime.ofInstant( tokenExpires, ZoneId.systemDefault( ) ).toString( ) );
          RxLogWriter.LOG.info( "Time left before expiration: " +
                                RxTimeTools.durationToFormattedString(
                                  Duration.between( Instant.now( ), tokenExpires ) ) );

          // 86400000 ms is 24 hours. A token created at T is refreshed on the first check after T
          // plus 24 h; since the periodic check runs every 120 minutes, that can be up to about
          // two hours late.
          scheduledTokenRefresh = tokenCreated.toEpochMilli( ) + 86400000L;
        } else {
          RxLogWriter.LOG.info( "Current token creation date is unknown. This triggres a token refresh." );
        }

        // The refresh is decided by the creation age, not by the stored expiration, which is only
        // logged.
        if ( scheduledTokenRefresh < System.currentTimeMillis( ) ) {
          // call token refresh
          handleEvent( ConnectionEvent.REFRESH_TOKEN );
        } else {
          // A fresh enough token makes the connection CONNECTED unless it was manually disabled.
          if ( getCurrentState( ) != ConnectionState.DISCONNECTED ) {
            setCurrentState( ConnectionState.CONNECTED );
            RxLogWriter.LOG.info( "Status: connected" );
          } else {
            RxLogWriter.LOG.info( "Status: disconnected" );
          }
          setAuthEventStatus( EventStatus.SUCCESS );
        }
      }
    } catch ( KeyVaultNotAccessibleException e ) {
      RxLogWriter.LOG.catching( e );
    } catch ( KeyNotFoundException e ) {
      RxLogWriter.LOG.catching( e );
    }
  }

  /**
   * Validates string to check if it is valid uri
   * 
   * @param uriString string to validate
   * @return true if the string can be parsed as uri
   */
  public static boolean isValidURI( String uriString ) {
    // URI.create throws NullPointerException for null and IllegalArgumentException for a syntax
    // error. Only parsing is checked, so relative strings and strings without a scheme are
    // accepted.
    boolean result = false;

    try {
      URI.create( uriString );
      result = true;
    } catch ( NullPointerException | IllegalArgumentException e ) {
      result = false;
    }

    return result;
  }

  // IOT EVENT SUBMISSION

  /**
   * Submit events to Taltalor Iot
   */
  public void submitEvents( ) {
    // An empty queue returns before any HTTP client is created.
    if ( m_events.isEmpty( ) ) {
      RxLogWriter.LOG.info( "No new events to be uploaded to Taltalor Iot" );
      return;
    }

    // Only a manual disable skips submission; events stay queued until the connection is resumed.
    if ( getCurrentState( ) == ConnectionState.DISCONNECTED ) {
      RxLogWriter.LOG.info( "Taltalor Iot integration is manually disconnected from Taltalor Iot. Abstaining from event submissions." );
      return;
    }

    RxLogWriter.LOG.info( "Submitting events to Taltalor Iot" );
    // Entries can be removed while iterating because the map is concurrent. Events enqueued during
    // this loop may or may not be seen and are otherwise sent on a later run.
    for ( Map.Entry< UUID, Object > entry : m_events.entrySet( ) ) {
      StringEntity jsonEntity = null;
      String eventTypeString = null;

      // Depending of what type of event we have, we need to craft correct
      // endpoint url
      if ( entry.getValue( ) instanceof PmIotUserTrackingEvent ) {
        PmIotUserTrackingEvent event = ( PmIotUserTrackingEvent )entry.getValue( );
        // The token and device id are stamped when the event is sent, not when it is queued, so a
        // token refreshed in the meantime is used.
        event.setAccountToken( m_accessToken );
        event.setDeviceId( m_rxServerTaltalorIotDeviceId );

        try {
          jsonEntity = event.getJsonPayload( );
        } catch ( Exception e ) {
          RxLogWriter.LOG.catching( e );
        }

        String endpoint;

        // The event type string chooses the endpoint path; an unknown type is dropped from the
        // queue.
        if ( event.getType( ).equals( PmIotUserTrackingEvent.EventType.EMERALD_SCAN.toString( ) ) ) {
          // scan event
          endpoint = "/iotapi-service/event/emeraldScan";
          eventTypeString = "Emerald Scan";
        } else if ( event.getType( ).equals( PmIotUserTrackingEvent.EventType.EMERALD_CASE_SENT_TO_LAB.toString( ) ) ) {
          // case sent to lab event
          endpoint = "/iotapi-service/event/emeraldCaseSentToLabInfo";
          eventTypeString = "Sent to lab";
        } else if ( event.getType( ).equals( PmIotUserTrackingEvent.EventType.EMERALD_CASE_CREATED.toString( ) ) ) {
          // case created event
          endpoint = "/iotapi-service/event/emeraldCaseCreated";
          eventTypeString = "Case created event";
        } else if ( event.getType( ).equals( PmIotUserTrackingEvent.EventType.EMERALD_SCAN_SESSION_STARTED.toString( ) ) ) {
          // scan session started event
          endpoint = "/iotapi-service/event/emeraldScanSessionStarted";
          eventTypeString = "Scan session started";
        } else if ( event.getType( ).equals( PmIotUserTrackingEvent.EventType.EMERALD_SCAN_SESSION_ENDED.toString( ) ) ) {
          // scan session ended event
          endpoint = "/iotapi-service/event/emeraldScanSessionEnded";
          eventTypeString = "Scan session ended";
        } else if ( event.getType( ).equals( PmIotUserTrackingEvent.EventType.ROMEXIS_PATIENT_OPENED.toString( ) ) ) {
          // patient opened event
          endpoint = "/iotapi-service/event/romexisPatientOpened";
          eventTypeString = "Patient opened";
        } 
        else {
          // invalid type
          RxLogWriter.LOG.error( "Invalid event type. Removing event from the queue. Event json: " + event.getJsonPayload( ).toString( ) );
          m_events.remove( entry.getKey( ) );
          continue;
        }

        // create httpclient, url,post object and result handler
        CloseableHttpClient httpClient = HttpClients.createDefault( );
        URI uri = URI.create( m_taltalorIotBaseUri + endpoint );
        HttpPost httpPost = new HttpPost( uri );

        // construct uri with query parameter
        try {
          // Adds the api_version query parameter. If building fails, the URI without the parameter
          // is used.
          uri = new URIBuilder( httpPost.getUri( ) ).addParameter(
            "api_version", PmIotIntegrationConstants.PMIOT_API_VERSION.toString( ) ).build( );
          RxLogWriter.LOG.debug( "Uri: " + uri.toASCIIString( ) );
        } catch ( URISyntaxException e ) {
          RxLogWriter.LOG.catching( e );
        }

        httpPost.setUri( uri );
        RxLogWriter.LOG.info( "Submitting " + eventTypeString + " event " + entry.getKey( ) );

        // configure header and entity. Response handler is used to read
        // anwer from server to determine if event was handled
        // successfully
        httpPost.addHeader( "Content-Type", "application/json" );
        httpPost.addHeader( "Authorization", "Bearer " + m_accessToken );
        httpPost.setEntity( jsonEntity );

        try {
          // w8 for reply message

          HttpClientResponseHandler< Boolean > responseHandler = new HttpClientResponseHandler< Boolean >( ) {

            @Override
            public Boolean handleResponse( ClassicHttpResponse response ) throws HttpException, IOException {
              // 200 removes the event; 400 means the server rejected it and it is dropped too; any
              // other status keeps it queued for the next run.
              int httpStatusCode = response.getCode( );

              if ( httpStatusCode == 200 ) {
                RxLogWriter.LOG.info( "Event submitted successfully to Taltalor Iot" );

                // remove event from map
                m_events.remove( entry.getKey( ) );
                return true;
              } 
              else if ( httpStatusCode == 400 ) {
                // event validation error
                RxLogWriter.LOG.info( "Event is invalid acording to the Taltalor Iot service. " +
                                      "Event submission failed. Dropping event from submission queue. Server response: " +
                                      httpStatusCode + ", " + EntityUtils.toString( response.getEntity( ) ) );

                // remove event from map
                m_events.remove( entry.getKey( ) );
                return false;

              } 
              else {
                RxLogWriter.LOG.info( "Event submission failed. Server response: " +
                                      httpStatusCode + ", " + EntityUtils.toString( response.getEntity( ) ) );
                return false;
              }
            }
          };

          // The handler's boolean is ignored; removing the queue entry inside the handler is the
          // only effect of success. Network errors leave the event queued.
          httpClient.execute( httpPost, responseHandler );

        } catch ( ClientProtocolException e ) {
          RxLogWriter.LOG.catching( e );
        } catch ( IOException e ) {
          RxLogWriter.LOG.catching( e );
        } finally {
          try {
            httpClient.close( );
          } catch ( IOException e ) {
            RxLogWriter.LOG.catching( e );
          }
        }
      } 
      else {
        // invali event
        // remove event from map
        m_events.remove( entry.getKey( ) );

        RxLogWriter.LOG.info( "Invalid event for Taltalor Iot. " + entry.getValue( ).toString( ) );
        return;
      }
    }
  }

  // TALTALOR IOT LOCATION MAPPING

  /**
   * Query location info of the given Romexis Client id from Taltalor Iot
   * location mapping and store it to the client location map
   * 
   * @param romexisClientId
   */
  private void checkLocationInfoFromTaltalorIoT( String romexisClientId ) {
    // Sends a GET to the location mapping with the client id and api_version as query parameters.
    CloseableHttpClient httpClient = HttpClients.createDefault( );

    URI uri = null;

    try {
      uri = new URIBuilder( m_taltalorIotBaseUri + "/iotapi-service/location/mapping" )
        .addParameter( "romexis_client_id", romexisClientId )
        .addParameter( "api_version", PmIotIntegrationConstants.PMIOT_API_VERSION.toString( ) )
        .build( );
      RxLogWriter.LOG.debug( "Uri: " + uri.toASCIIString( ) );
    } catch ( URISyntaxException e1 ) {
      RxLogWriter.LOG.catching( e1 );
    }
    
    // create get request
    HttpGet httpGet = new HttpGet( uri );
    httpGet.addHeader( "Authorization", "Bearer " + m_accessToken );

    RxLogWriter.LOG.info( "Sending location info query to Taltalor Iot" );

    HttpClientResponseHandler< JsonObject > responseHandler = new HttpClientResponseHandler< JsonObject >( ) {

      @Override
      public JsonObject handleResponse( ClassicHttpResponse response ) throws HttpException, IOException {
        final int httpStatusCode = response.getCode( );
        JsonObject locationJson = null;

        // 200 with a body gives a JSON object; 404 means no mapping exists; every other status and
        // every parse failure yields null, which leaves the cache unchanged.
        if ( httpStatusCode == 200 ) {
          RxLogWriter.LOG.info( "Got location info from Taltalor Iot" );

          // Parse json and construct object
          try {
            HttpEntity entity = response.getEntity( );

            if ( entity != null ) {
              locationJson = new JsonParser( ).parse( EntityUtils.toString( entity ) ).getAsJsonObject( );
              RxLogWriter.LOG.debug( "Json content: " + locationJson.toString( ) );
            }
          } catch ( JsonSyntaxException e ) {
            RxLogWriter.LOG.catching( e );
          } catch ( ParseException e ) {
            RxLogWriter.LOG.catching( e );
          }
        }
        else if ( httpStatusCode == 404 ) {
            RxLogWriter.LOG.info( "Romexis Client location info does not exist: " +
                httpStatusCode + ", " + EntityUtils.toString( response.getEntity( ) ) );
        } 
        else {
          RxLogWriter.LOG.info( "Romexis client location info query failed. Server response: " +
                                httpStatusCode + ", " + EntityUtils.toString( response.getEntity( ) ) );
        }

        return locationJson;
      }
    };

    try {
      JsonObject json = httpClient.execute( httpGet, responseHandler );

      if ( json != null ) {
        String hostname;
        String rxClientId;
        String locationId;

        // Missing fields become "Unknown", so the list cached from this path never holds null.
        if ( json.has( "hostname" ) ) {
          hostname = json.get( "hostname" ).getAsString( );
        } else {
          hostname = "Unknown";
        }
        
        if ( json.has( "romexis_client_id" ) ) {
          rxClientId = json.get( "romexis_client_id" ).getAsString( );
        } else {
          rxClientId = "Unknown";
        }
        
        if ( json.has( "location_id" ) ) {
          locationId = json.get( "location_id" ).getAsString( );
        } else {
          locationId = "Unknown";
        }

        String locationName;
        if ( json.has( "location_name" ) ) {
          locationName = json.get( "location_name" ).getAsString( );
        } else {
          locationName = "Unknown";
        }

        String accountName;
        if ( json.has( "account_name" ) ) {
          accountName = json.get( "account_name" ).getAsString( );
        } else {
          accountName = "Unknown";
        }

        RxLogWriter.LOG.info( "Following location data fetched from Taltalor Iot: hostname " + hostname + 
            ", Romexis Client id " + rxClientId + ", location id " + locationId + ", location name: " + locationName +
            ", account name: " + accountName );

        // The order of the items must match the indices read by getClientLocationInfo.
        ArrayList<String> locationInfo = new ArrayList<>( );

        locationInfo.add( locationId );
        locationInfo.add( locationName );
        locationInfo.add( accountName );

        // add id to hashmap
        m_clientLocationInfo.put( rxClientId, locationInfo );
      }
      else {
        RxLogWriter.LOG.error( "Null Json returned from response handler, return from method" );
      }

    } 
    catch ( ClientProtocolException e ) {
      RxLogWriter.LOG.catching( e );
    } 
    catch ( IOException e ) {
      RxLogWriter.LOG.catching( e );
    } 
  }

  /**
   * Builds "name (id) / account" from the cached list. With ["L1", "Main", "Acct"] it returns
   * "Main (L1) / Acct"; a client with no cached entry returns null.
   */
  public String getClientLocationInfo( String clientId ) {
    if ( m_clientLocationInfo.containsKey( clientId ) ) {
      ArrayList< String > locationInfo = m_clientLocationInfo.get( clientId );

      String locationId = locationInfo.get( 0 );
      String locationName = locationInfo.get( 1 );
      String accountName = locationInfo.get( 2 );

      String combinedLocationIdAndName = null;

      if ( locationName != null ) {
        combinedLocationIdAndName = locationName;
      }

      if ( locationId != null ) {
        combinedLocationIdAndName += " (" + locationId + ")";
      }

      if ( accountName != null ) {
        combinedLocationIdAndName += " / " + accountName;
      }
      
      RxLogWriter.LOG.info( "Following location is set in Taltalor Iot for the client " + clientId + ": " + combinedLocationIdAndName );
      return combinedLocationIdAndName;
    }

    // The missing-data message is logged only when global setting 2501 equals 1.
    if ( RxSettings.getGN( 2501, 0 ) == 1 ) {
      RxLogWriter.LOG.info( "No location data for client " + clientId );
    }

    return null;
  }

  /**
   * Post hostname and Romexis Client id to Taltalor Iot location mapping
   * 
   * @param romexisClientId
   * @param hostname
   */
  private void submitRomexisClientIdToTaltalorIoT( String romexisClientId, String hostname ) {
    // The mapping POST needs the account id from the token; without it nothing is sent.
    if ( getAccountId( ) == null ) {
      RxLogWriter.LOG.warn( "Unable to submit Romexis Client id to IoT cloud because account has not been assigned in token." );
      return;
    }

    CloseableHttpClient httpClient = HttpClients.createDefault( );

    URI uri = null;

    try {
      // The account id is read from the token a second time here; it and api_version go into the
      // query string, and a build failure aborts before any request.
      uri = new URIBuilder( m_taltalorIotBaseUri + "/iotapi-service/location/mapping" )
        .addParameter( "account_id", getAccountId( ) )
        .addParameter( "api_version", PmIotIntegrationConstants.PMIOT_API_VERSION.toString( ) )
        .build( );
    } catch ( URISyntaxException e2 ) {
      RxLogWriter.LOG.catching( e2 );
      return;
    }
    HttpPost httpPost = new HttpPost( uri );
    httpPost.addHeader( "Content-Type", "application/json" );
    httpPost.addHeader( "Authorization", "Bearer " + m_accessToken );

    StringEntity jsonEntity = null;

    // The body carries the hostname and client id as a JSON object; the Content-Type header above
    // marks it as JSON.
    JsonObject payload = new JsonObject( );
    payload.addProperty( "hostname", hostname );
    payload.addProperty( "romexis_client_id", romexisClientId );

    jsonEntity = new StringEntity( payload.toString( ) );
    httpPost.setEntity( jsonEntity );

    RxLogWriter.LOG.debug( "Uri: " + uri.toASCIIString( ) );

    RxLogWriter.LOG.info( "Sending hostname and Romexis Client id to Taltalor Iot for location mapping: " + hostname + ", " + romexisClientId );

    HttpClientResponseHandler< Boolean > responseHandler = new HttpClientResponseHandler< Boolean >( ) {

      @Override
      public Boolean handleResponse( ClassicHttpResponse response ) throws HttpException, IOException {
        final int httpStatusCode = response.getCode( );

        if ( httpStatusCode == 200 ) {
          RxLogWriter.LOG.info( "Hostname and client id delivered successfully" );

          return true;
        } 
        else {
          RxLogWriter.LOG.info( "Romexis client info delivery failed. Server response: " +
                                httpStatusCode + ", " + EntityUtils.toString( response.getEntity( ) ) );
          return false;
        }
      }
    };

    try {
      // The result is ignored and there is no retry; a later CHECK_LOCATION_INFO_FROM_TALTALOR_IOT
      // with a hostname posts again while the mapping is still missing.
      httpClient.execute( httpPost, responseHandler );

    } catch ( ClientProtocolException e ) {
      RxLogWriter.LOG.catching( e );
    } catch ( IOException e ) {
      RxLogWriter.LOG.catching( e );
    } finally {
      try {
        httpClient.close( );
      } catch ( IOException e ) {
        RxLogWriter.LOG.catching( e );
      }
    }
  }

  /**
   * Get account id used as parameter for Romexis client location mapping
   * query (post)
   * 
   * @return first element of the account id json array in the access token
   */
  private String getAccountId( ) {
    // Null or empty means no token has been obtained or loaded yet.
    if ( m_accessToken == null || m_accessToken.length( ) < 1 ) {
      RxLogWriter.LOG.error( "Invalid access token, can't get account id." );
      return null;
    }

    JsonArray accountIds = null;
    String accountId = null;
    try {
      // decode the payload part of the access token
      String jsonString = new String( Base64.getDecoder( ).decode( m_accessToken.split( "\\." )[ 1 ] ), "UTF-8" );
      JsonObject json = new JsonParser( ).parse( jsonString ).getAsJsonObject( );
      accountIds = json.get( "accountId" ).getAsJsonArray( );

      // An empty accountId array also leaves the result null, which makes
      // submitRomexisClientIdToTaltalorIoT skip the POST.
      if ( accountIds.size( ) > 0 ) {
        accountId = accountIds.get( 0 ).getAsString( );
      } else {
        RxLogWriter.LOG.info( "Unable to get account from token" );
      }
    } catch ( JsonSyntaxException e ) {
      RxLogWriter.LOG.catching( e );
    } catch ( Exception e ) {
      RxLogWriter.LOG.catching( e );
    }

    return accountId;
  }

  /**
   * Delete token and related information from KeyVault
   */
  private void deleteToken( ) {
    // Nothing is removed unless all four keys exist. The created timestamp is left in place, and
    // storeToken overwrites it on the next store.
    try {
      RxLogWriter.LOG.info( "Deleting token and related information from KeyVault" );

      // check that all values exists in token store
      if ( KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/accesstoken" ) &&
           KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/refreshtoken" ) &&
           KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/expiration" ) &&
           KeyVault.getInstance( ).keyExists( "/lib/planmecaiot/token/uri" ) ) {

        // remove all key-values
        KeyVault.getInstance( ).removeKey( "/lib/planmecaiot/token/accesstoken" );
        KeyVault.getInstance( ).removeKey( "/lib/planmecaiot/token/refreshtoken" );
        KeyVault.getInstance( ).removeKey( "/lib/planmecaiot/token/expiration" );
        KeyVault.getInstance( ).removeKey( "/lib/planmecaiot/token/uri" );

        RxLogWriter.LOG.info( "Token and related information deleted from KeyVault" );
        // With the keys gone, CHECK_TOKEN sets READY_FOR_CONNECTION unless the connection is
        // manually disabled.
        handleEvent( ConnectionEvent.CHECK_TOKEN );
      }
    } catch ( KeyVaultNotAccessibleException e ) {
      RxLogWriter.LOG.catching( e );
    }
  }

  // GETTERS AND SETTERS

  /**
   * Get event status
   * 
   * @return eventStatus
   */
  public EventStatus getAuthEventStatus( ) { return m_eventStatus; }

  /**
   * Set event status
   * 
   * @param eventStatus status
   */
  private void setAuthEventStatus( EventStatus eventStatus ) { m_eventStatus = eventStatus; }

  /**
   * Get event string
   * 
   * @return eventString
   */
  public String getAuthEventString( ) { return m_eventString; }

  /**
   * Set event string
   * 
   * @param statusString string
   */
  private void setAuthEventString( String statusString ) { m_eventString = statusString; }

  /**
   * Get next event
   * 
   * @return nextEvent
   */
  public ConnectionEvent getNextEvent( ) { return m_nextEvent; }

  /**
   * Set next event
   * 
   * @param nextEvent event type
   */
  private void setNextEvent( ConnectionEvent nextEvent ) { m_nextEvent = nextEvent; }

  /**
   * Get current state
   * 
   * @return currentState (ConnectionState)
   */
  public ConnectionState getCurrentState( ) { return m_currentState; }

  /**
   * Set current state
   * 
   * @param currentState (ConnectionState)
   */
  public void setCurrentState( ConnectionState currentState ) { m_currentState = currentState; }

  /**
   * Get verification uri
   * 
   * @return m_verificationUri
   */
  public String getVerificationUri( ) { return m_verificationUri; }

  /**
   * Get user code
   * 
   * @return m_userCode
   */
  public String getUserCode( ) { return m_userCode; }

  /**
   * Get device code
   * 
   * @return device code (m_deviceCode)
   */
  public String getDeviceCode( ) { return m_deviceCode; }

  /**
   * Set base proxy object for Taltalor IoT integration
   * 
   * @param proxy base proxy object
   */
  public void setBaseProxy( final IBaseProxy proxy ) { m_baseProxy = proxy; }

  /**
   * Get init done status
   * 
   * @return init done status as boolean
   */
  public boolean isInitDone( ) {return m_initDone; }

}
