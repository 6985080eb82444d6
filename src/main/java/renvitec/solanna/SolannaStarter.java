/*
 * Bridges a local dental unit and an external stream app process. Unit events enter through
 * handleUnitEvent; on camera activation or a save request it finds the attached camera, creates a
 * StreamProcessServerConnection, launches the app through StreamAppStarter and issues the init
 * requests, and afterwards it routes commands to that connection. The app connects back to the TCP
 * server on localhost, and onConnection hands the socket to the pending connection, so the
 * connection object must exist before the app dials in. Status callbacks from the app update the
 * shared RomexisCameraState, notify every CameraStatusListener and echo the change to the unit as
 * an event.
 */
package renvitec.solanna;

import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;
import com.taltalor.romexis.solanna.camera.SourceController;
import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.stream.StreamProcessServerConnection;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import belsatec.localunit.ILocalRomexisCameraEventBuilder;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.localunit.RomexisCameraFinder;
import belsatec.localunit.RomexisCameraState;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.CameraStatusPanel;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;
import ralradex.tools.process_starter.ProcessStarter;
import ralradex.tools.process_starter.StreamAppStarter;
import ralradex.types.CLocalSettings;
import ralradex.melmetra.LocalSetting;

/**
 * Handle all communication with taltalor.stream.
 *
 * @see StreamProcessServerConnection for the protocol details.
 */
public class SolannaStarter implements TcpServer.Listener, ProcessStarter.Listener, StreamProcessServerConnection.Listener {
    /**
     * Sent as the serial in a repeated start request when no stream source is held.
     */
    protected static final String SERIAL_UNKNOWN = "(unknown)";
    protected static final String FIRMWARE_UNKNOWN = "";  // empty instead of displaying (unknown)
    /**
     * Setting value compared in isVisionManuallySelected; any other stored value counts as a
     * manual selection.
     */
    private final int DEVICE_ID_NONE = -1;

    protected final RomexisCameraFinder m_romexisCameraFinder;
    /**
     * Notified in insertion order; duplicates are not filtered, so a listener added twice is
     * called twice.
     */
    protected ArrayList<CameraStatusListener> m_listeners = new ArrayList<CameraStatusListener>();
    protected final TcpServer m_tcpServer;
    protected final StreamAppStarter m_streamAppStarter;
    /**
     * Non-null from the first activation or save request until onStreamDisconnected or a forced
     * reset in doHandleCameraDeactivated; handleUnitEvent uses its null-ness to decide between
     * launching a new app and routing the event.
     */
    protected StreamProcessServerConnection m_streamProcessServerConnection = null;
    protected final RomexisCameraState m_romexisCameraState;
    /**
     * Set and cleared together with the connection field.
     */
    protected StreamSource m_streamSource = null;
    /**
     * Last unit passed to handleUnitEvent; may be null, so every report method checks it before
     * building an event.
     */
    protected LocalUnit m_localUnit = null;
    /**
     * Last patient from patientChanged, sent to each newly launched app.
     */
    protected String m_patient = null;
    /**
     * Chosen by setFeedResolution; passed into the VM parameters at launch, or sent as the next
     * mode if the app is already connected.
     */
    protected boolean m_lowLatencyModeDefault = false;

    public static final String SOLANNA_ASKPHOTO = "solanna.askphoto";

    /**
     * Listeners are registered before the server starts. Throws IOException when the server cannot
     * be opened.
     */
    public SolannaStarter(RomexisCameraFinder finder, CameraStatusListener listener) throws IOException {
        m_romexisCameraFinder = finder;
        m_romexisCameraState = new RomexisCameraState();
        this.addListener(listener);
        // Also notify the camera status panel
        this.addListener(CameraStatusPanel.getInstance());
        // Open the TCP socket for accepting connection from the stream app
        int port = CLocalSettings.getIntVal(560);
        try {
            // Bound to localhost only, so the stream app must run on the same machine.
            m_tcpServer = new TcpServer(InetAddress.getByName("localhost"), port);
            // Both final fields are assigned inside the try; on a bind failure the constructor
            // throws, so no partly built instance is returned.
            m_streamAppStarter = new StreamAppStarter(this);
            m_tcpServer.start(this);
        } catch (BindException e) {
            // Rethrown with the port number so the log shows which port is taken; the original
            // exception is not chained.
            throw new BindException("Solanna Starter port already in use: " + port);
        }
    }

    public void addListener(CameraStatusListener l) {
        m_listeners.add(l);
    }

    public RomexisCameraState getCurrentState() {
        return m_romexisCameraState;
    }

    public void setFeedResolution(String resolution) {
        // Null or empty input leaves the current mode unchanged.
        if (resolution == null || resolution.isEmpty())
            return;

        RxLogWriter.LOG.debug("Expected feed resolution: \"" + resolution + "\"");
        // Only "4K" selects full resolution, ignoring case and surrounding spaces; any other text,
        // e.g. "1080p", selects low latency.
        if (resolution.trim().equalsIgnoreCase("4K"))
            m_lowLatencyModeDefault = false; // full resolution mode with lower fps
        else
            m_lowLatencyModeDefault = true; // low latency mode with lower resolution

        // Without a connected app the new default only takes effect when createStarterConfig runs
        // at the next launch.
        if (m_streamProcessServerConnection != null && m_streamProcessServerConnection.isConnected()) {
            SolannaClientProperties props = SolannaClientProperties.getInstance();

            // An explicitly configured mode property wins over the resolution-derived default, so
            // nothing is sent.
            if (!props.isModePropertyExplicitlyDefined()) {
                String modeValue = m_lowLatencyModeDefault ? "lowlatency" : "default";
                try {
                    m_streamProcessServerConnection.requestNextMode(modeValue);
                    RxLogWriter.LOG.debug("Sent next mode to stream app: " + modeValue);
                } catch (IOException e) {
                    // The field is already updated, so a send failure is only logged.
                    RxLogWriter.LOG.debug("Error sending next mode: " + e.toString());
                }
            }
        }
    }

    public void handleUnitEvent(LocalUnit unit, LocalUnitEvent localUnitEvent) throws SolannaStarterException, IOException {
        // Stored first, so report methods use this unit even when the event is later rejected.
        m_localUnit = unit;
        if (localUnitEvent.getType() == LocalUnitEvent.Types.CONNECTION_ESTABLISHED) {
            doHandleConnectionEstablished(unit);
        } else if (localUnitEvent.getType() == LocalUnitEvent.Types.CONNECTION_LOST) {
            // Losing the unit connection is handled like a camera-off request.
            doHandleCameraDeactivated();
        } else if (m_streamProcessServerConnection == null
                && (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED
                || localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED)) {
            // not yet initialized, get the stream source
            m_streamSource = m_romexisCameraFinder.findAttachedCamera(unit);
            // On failure the connection is not created and the source stays null, so the next
            // activation retries the lookup. The exception chosen depends on what is known: a
            // given unit, then a configured serial, then a manual camera, otherwise no paired
            // unit.
            if (m_streamSource == null) {
                if (unit != null) {
                    // fail: no camera for given unit
                    throw new CameraNotFoundException("Could not find camera for local unit "
                            + unit.getUnitName() + "/" + unit.getUnitSerial());
                } else if (m_romexisCameraFinder.getCamSerial() != null) {
                    // we have serial number but could not find the camera?
                    throw new CameraNotFoundException("Could not find camera with serial number "
                            + m_romexisCameraFinder.getCamSerial());
                } else if (m_romexisCameraFinder.hasManuallyConfiguredCamera()) {
                    throw new CameraNotFoundException("Could not find manually configured "
                            + "camera--possibly offline or inactivated, check local settings");
                } else {
                    // this is ok if we don't have a paired unit, no biggie
                    throw new PairedUnitNotConnectedException("No local paired unit connected");
                }
            }
            // got a camera, immediately process the request

            m_streamProcessServerConnection = new StreamProcessServerConnection(this);
            // Feed on is reported before the app starts, so the unit sees the feed immediately;
            // onStreamConnected does not send it again.
            if (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED) {
                reportFeedOn();

                // start the actual stream app
                m_streamAppStarter.setConfig(this.createStarterConfig(false)); // window off
                // The app is launched with its window off; the connection object already exists,
                // so onConnection can accept the app's socket.
                m_streamAppStarter.start(m_streamSource);

                // send the standard init requests to the stream app
                m_streamProcessServerConnection.requestPatientChanged(m_patient);

                // URL configuration is sent only when the source provides one.
                if (m_streamSource.getSourceUrlConfiguration() != null)
                    m_streamProcessServerConnection.requestSendUrlConfiguration(m_streamSource.getSourceUrlConfiguration());

                // This first start passes the source name, whereas a repeated start in
                // doHandleUnitEvent passes the unit name.
                m_streamProcessServerConnection.requestStart(m_streamSource.getName(),
                        m_streamSource.getSerialNumber(), m_streamSource.getFirmwareVersion());

            } else if (localUnitEvent.getType() == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED) {

                // start the actual stream app
                m_streamAppStarter.setConfig(this.createStarterConfig(false)); // window off
                // Save path: the app is launched without reporting feed on.
                m_streamAppStarter.start(m_streamSource);

                // send the standard init requests to the stream app
                m_streamProcessServerConnection.requestPatientChanged(m_patient);

                // Photo is followed directly by close, so the app runs for a single photo; its
                // disconnect later resets state through onStreamDisconnected.
                m_streamProcessServerConnection.requestPhoto();
                m_streamProcessServerConnection.requestClose();
            }
        } else if (m_streamProcessServerConnection != null) {
            // stream app already started, just route the commands to the right place
            doHandleUnitEvent(localUnitEvent);
        } else {
            // no stream connection for this event
            if (localUnitEvent.getType() != LocalUnitEvent.Types.SOLANNA_CAMERA_DEACTIVATED) { // seems ok to disconnect when not there, will just send event again
                // Any event other than deactivation is rejected when no connection exists.
                throw new NotConnectedException("Could not handle event "
                        + localUnitEvent.getType() + ", video window not open yet");
            } else {
                RxLogWriter.LOG.debug("Feed off requested but we are already disconnected--send disconnect event again");
                // Deactivation with no connection re-sends feed off so the unit's view matches the
                // cleared state.
                reportFeedOff();
            }
        }
    }

    /**
     * Reads the same setting as the constructor's port, so the app dials the port the server
     * listens on.
     */
    private StreamAppStarter.Config createStarterConfig(boolean showWindow) {
        StreamAppStarter.Config config = new StreamAppStarter.Config();
        config.showWindow = showWindow;
        config.port = CLocalSettings.getIntVal(560);
        config.selfCheckPort = CLocalSettings.getIntVal(561);

        SolannaClientProperties props = SolannaClientProperties.getInstance();
        // Stores the current default on the shared properties instance before the VM parameters
        // are built; the value stays on that instance after this call.
        props.setLowLatencyDesired(m_lowLatencyModeDefault);
        config.vmParameters = props.createVmParameters();

        return config;
    }

    /**
     * Reached from handleUnitEvent only when a connection exists, which is why the cases below use
     * the field without a null check.
     */
    protected void doHandleUnitEvent(LocalUnitEvent localUnitEvent) throws SolannaStarterException, IOException {
        switch (localUnitEvent.getType()) {
            case SOLANNA_CAMERA_ACTIVATED:
                // note that we may already have activated the window, but we might not be connected, requested stream start, or sent paired unit/camera serial numbers yet
                StreamProcessServerConnection spsc = m_streamProcessServerConnection;
                // Activation during shutdown is ignored so no start reaches a closing app; the
                // unit gets feed off when the disconnect arrives.
                if (spsc == null || spsc.isCloseRequested()) {
                    RxLogWriter.LOG.debug("Feed on requested but we are closing--ignoring the request");
                } else {
                    // Fallbacks keep the request complete: with no unit the name is empty, and
                    // with no source the serial is "(unknown)" and the firmware is empty.
                    m_streamProcessServerConnection.requestStart(m_localUnit != null ? m_localUnit.getUnitName() : "",
                            m_streamSource != null ? m_streamSource.getSerialNumber() : SERIAL_UNKNOWN,
                            m_streamSource != null ? m_streamSource.getFirmwareVersion() : FIRMWARE_UNKNOWN);
                    RxLogWriter.LOG.debug("Feed on requested but we are already connected--send connect event again");
                    reportFeedOn();
                }
                break;

            case SOLANNA_CAMERA_DEACTIVATED:
                doHandleCameraDeactivated();
                break;

            case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
                // Ignore status events--assume it's ok to turn freeze on multiple times
                m_streamProcessServerConnection.requestFreezeOn();
                break;

            case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
                m_streamProcessServerConnection.requestFreezeOff();
                break;

            case SOLANNA_IMAGE_SAVE_REQUESTED:
                m_streamProcessServerConnection.requestPhoto();
                break;

            case SOLANNA_START_RECORDING_REQUESTED:
                m_streamProcessServerConnection.requestStartRecording();
                break;

            case SOLANNA_STOP_RECORDING_REQUESTED:
                m_streamProcessServerConnection.requestStopRecording();
                break;

            case SOLANNA_GENERIC_COMMAND_REQUESTED:
                // The event's localized text carries the command string; the mode case below reads
                // it the same way.
                m_streamProcessServerConnection.requestGenericCommand(localUnitEvent.getLocalizedText());
                break;

            case SOLANNA_MODE_REQUESTED:
                m_streamProcessServerConnection.requestMode(localUnitEvent.getLocalizedText());
                break;

            // Handle some *commands* only.  We do not include receipt of the status events here--we tell the unit the freeze state
            // and recording state when they change, and do not accept changes from the unit.
            default:
                // Status events such as freeze or recording state also land here and throw,
                // because the unit is told these states and may not set them.
                throw new UnknownEventException("Unknown Solanna local unit event " + localUnitEvent.getType());
        }
    }

    protected void doHandleCameraDeactivated() throws IOException {
        // Also covers an app that was launched but has not yet connected back.
        if (m_streamProcessServerConnection == null || !m_streamProcessServerConnection.isConnected()) {
            // We got OFF for some reason without ON, for simplicity ignore failure
            RxLogWriter.LOG.debug("Feed off requested but we are not connected--reset connection");
            if (m_streamProcessServerConnection != null) {
                // Closing locally and dropping the source returns to idle, so the next activation
                // launches a new app.
                m_streamProcessServerConnection.close();
                m_streamProcessServerConnection = null;
                m_streamSource = null;
            }
            // Reported at once here; in the connected branch feed off comes later from
            // onStreamDisconnected.
            reportFeedOff();
        } else {
            // Normal get things shut down
            m_streamProcessServerConnection.requestClose();
            // Note that stream app will be shut down when it sends its event that the stream connection has closed
        }
    }

    protected void doHandleConnectionEstablished(LocalUnit unit) throws SolannaStarterException {
        // refresh the camera state now that the unit is connected
        this.findAttachedCameraAndUpdateState(unit);
        ILocalRomexisCameraEventBuilder b = unit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            throw new InvalidEventBuilderException("Cannot create local event builder");
        b.setAllFromState(m_romexisCameraState);
        unit.sendRomexisEvent(b.build());
    }

    // TcpServer.Listener
    public void onConnection(Socket s) {
        // Every inbound socket is given to the current connection object; with none, the socket is
        // closed and the failure is only logged.
        RxLogWriter.LOG.debug("Inbound connection: " + s);
        try {
            if (m_streamProcessServerConnection == null)
                throw new IOException("Stream process connection does not exist");
            m_streamProcessServerConnection.setConnectedBearer(new SocketBearer(s));
            // The bearer must be set before start, since start runs the protocol over it.
            m_streamProcessServerConnection.start();
        } catch (IOException e) {
            try {
                // Close errors are swallowed so the original failure is still logged below.
                s.close();
            } catch (IOException e1) {
                // ignore failure on close here
            }
            RxLogWriter.LOG.debug("Could not start control process connection: " + e.toString());
        }
    }

    // TcpServer.Listener
    public void onError(Exception e) {
        // Server errors are only logged; no state changes.
        RxLogWriter.LOG.debug("Server socket error: " + e.toString());
        RxLogWriter.LOG.catching(e);
    }

    // StreamProcessServerConnection.Listener
    public void onSnapshotTaken(List<String> filenames) {
        // Only listeners are told; no unit event is sent.
        for (CameraStatusListener l : m_listeners)
            l.snapshotTaken(filenames);

        // No unit event sent, we do not need to respond to this, everything updated by clients as they receive themselves.
        // We currently consider a photo event to be fire-and-forget, e.g no error report is
        // expected.
    }

    // StreamProcessServerConnection.Listener
    public void onVideoClipTaken(String filename, String patient) {
        for (CameraStatusListener l : m_listeners)
            l.videoClipTaken(filename, patient);
        // Above calls will display some visual output, so assume we clear the rec display at this point
        onStatusRecording(0);

        // No unit event sent, we do not need to respond to this, everything updated by clients as they receive themselves.
    }

    // StreamProcessServerConnection.Listener
    public void onAskPhoto() {
        // Ask the connected unit to take the photo unless disabled by property or a vision camera was selected manually
        if (m_localUnit != null && m_localUnit.isConnected() && SystemProperty.getBoolean(SOLANNA_ASKPHOTO, true) && !isVisionManuallySelected()) {
            // The unit is asked only if it is connected, the property is true (the default when
            // unset) and no manual selection exists; otherwise the photo is requested directly
            // from the app.
            RxLogWriter.LOG.debug("AskPhoto: asking dental unit to take photo");
            ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
            // With no builder the method returns without trying the direct photo request.
            if (b == null)
                return;
            b.setAskPhotoCommand();
            m_localUnit.sendRomexisEvent(b.build());
        } else {
            RxLogWriter.LOG.debug("AskPhoto: no dental unit, take photo ourselves");
            // With no app connection the request is dropped.
            if (m_streamProcessServerConnection != null) {
                try {
                    m_streamProcessServerConnection.requestPhoto();
                } catch (IOException e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        }
    }

    private boolean isVisionManuallySelected() {
        // A missing setting means no manual selection.
        LocalSetting setting = CLocalSettings.getSetting(562);
        return setting != null
                && setting.getIntValue() != DEVICE_ID_NONE;
    }


    // StreamProcessServerConnection.Listener
    public void onGenericCommand(String serialNumber, String commandName, List<String> arguments) {
        SourceController sc = m_streamSource.getSourceController();

        if (sc == null) {
            RxLogWriter.LOG.debug("No source controller found, cannot perform command " + commandName);
            return;
        }

        // The result is only logged; neither the unit nor the listeners learn of a failure.
        boolean res = sc.performGenericCommand(commandName, arguments);

        // TODO: maybe send the failure report as error to the GUI
        if (!res) {
            RxLogWriter.LOG.debug("Generic command reports it failed");
        }
    }

    // StreamProcessServerConnection.Listener
    public void onStreamConnected() {
        // Only logged; feed on was already reported at activation.
        RxLogWriter.LOG.debug("StreamProcessConnection connected");
        // We already send "feed on"
    }

    private void reportFeedOn() {
        // State is updated even without a unit, so a unit that connects later receives it through
        // setAllFromState.
        m_romexisCameraState.feed = true;
        if (m_localUnit == null)
            return;
        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return;
        b.setFeed(true);
        m_localUnit.sendRomexisEvent(b.build());
    }

    // StreamProcessServerConnection.Listener
    public void onStreamDisconnected() {
        RxLogWriter.LOG.debug("StreamProcessConnection disconnected");
        // Clearing both fields returns to idle; the next activation launches a new app.
        m_streamProcessServerConnection = null;
        m_streamSource = null;
        // Reset the display status and disconnect recording
        for (CameraStatusListener l : m_listeners) {
            // Listeners are reset to zero recording and zero stream status, matching the feed off
            // sent to the unit.
            l.recordingStateChanged(0);
            l.receivedStreamStatusChanged(0);
        }
        reportFeedOff();
        if (UITools.isMac()) {
            // bring the application back to the foreground on macOS
            UITools.requestForegroundOnMac(true);
        }
    }

    private void reportFeedOff() {
        // Feed, freeze and recording are reset together, matching the three values sent in the
        // event.
        m_romexisCameraState.feed = false;
        m_romexisCameraState.freeze = false;
        m_romexisCameraState.record = 0;
        if (m_localUnit == null)
            return;
        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return;
        b.setFeed(false);
        b.setFreeze(false);
        b.setRecordingLeft(0);
        m_localUnit.sendRomexisEvent(b.build());
    }

    // ProcessStarter.Listener
    public void startComplete(ProcessStarter source) {
        // The process callbacks only log; state is reset by onStreamDisconnected, never by process
        // end.
        RxLogWriter.LOG.debug("Process started");
    }

    // ProcessStarter.Listener
    public void startFailed(ProcessStarter source, Exception e) {
        RxLogWriter.LOG.debug("Process start failed: " + e.toString());
    }

    // ProcessStarter.Listener
    public void processEnded(ProcessStarter source, int returnCode) {
        // The return code is not used.
        RxLogWriter.LOG.debug("Process ended");
    }

    public void onStatusFreeze(boolean freeze) {
        RxLogWriter.LOG.debug("Freeze: " + freeze);
        // State and listeners are updated before the unit check, so the local display stays
        // current without a unit.
        m_romexisCameraState.freeze = freeze;
        for (CameraStatusListener l : m_listeners)
            l.freezeStateChanged(freeze);
        if (m_localUnit == null)
            return; // unit disconnected?
        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return; // unit disconnected?
        b.setFreeze(freeze);
        m_localUnit.sendRomexisEvent(b.build());
    }

    public void onStatusRecording(int recordingLeft) {
        RxLogWriter.LOG.debug("Recording left: " + recordingLeft);
        // Same pattern as freeze: state, then listeners, then the unit if one can take events.
        m_romexisCameraState.record = recordingLeft;
        for (CameraStatusListener l : m_listeners)
            l.recordingStateChanged(recordingLeft);
        if (m_localUnit == null)
            return; // unit disconnected?
        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return; // unit disconnected?
        b.setRecordingLeft(recordingLeft);
        m_localUnit.sendRomexisEvent(b.build());
    }

    public void onStatusSwitchDisplay(int currentDisplay) {
        RxLogWriter.LOG.debug("Switch display: " + currentDisplay);
        // The display number is kept in state so setAllFromState can replay it.
        m_romexisCameraState.displayNumber = currentDisplay;
        for (CameraStatusListener l : m_listeners)
            l.displayChanged(currentDisplay);
        if (m_localUnit == null)
            return; // unit disconnected?
        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return; // unit disconnected?
        b.setDisplay(currentDisplay);
        m_localUnit.sendRomexisEvent(b.build());
    }

    public void onStatusVideoStream(int streamStatus) {
        RxLogWriter.LOG.debug("Video stream status: " + streamStatus);
        // Any non-zero status counts as feed on; e.g. status 2 while feed is already true notifies
        // listeners but sends no event. The stored feed flag is updated only past the unit and
        // builder checks.
        for (CameraStatusListener l : m_listeners)
            l.receivedStreamStatusChanged(streamStatus);
        if (m_localUnit == null)
            return; // unit disconnected?
        ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
        if (b == null)
            return; // unit disconnected?
        boolean feed = (streamStatus != 0);
        b.setFeed(feed);
        if (feed != m_romexisCameraState.feed) {
            // it was updated
            m_romexisCameraState.feed = feed;
            m_localUnit.sendRomexisEvent(b.build());
        }
    }

    public void patientChanged(String patient) {
        // Stored even without a connection, so the next launch sends it.
        m_patient = patient;
        if (m_streamProcessServerConnection != null) {
            try {
                m_streamProcessServerConnection.requestPatientChanged(patient);
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    /**
     * Check if a Solanna device has been connected and report the changed state to the unit.
     */
    public void deviceListChanged() {
        // findAttachedCameraAndUpdateState returns false for a null unit, so the builder is never
        // requested from a null unit.
        boolean updated = findAttachedCameraAndUpdateState(m_localUnit);
        if (updated) {
            ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
            if (b == null)
                return; // unit disconnected?
            // Sends the full state, not only the camera fields.
            b.setAllFromState(m_romexisCameraState); // also covers camera added
            m_localUnit.sendRomexisEvent(b.build());
        }
    }

    /**
     * Initially set the connected/not connected state and serial number to state.  Does nothing
     * if no unit is given.
     * @param localUnit the local unit we are initializing state for
     * @return true if state variable actually changed
     */
    protected boolean findAttachedCameraAndUpdateState(LocalUnit localUnit) {
        boolean updated = false;

        if (localUnit == null)
            return false;

        StreamSource ss = m_romexisCameraFinder.findAttachedCamera(localUnit);
        if (ss != null) {
            String serial = ss.getSerialNumber();
            // State is changed only when it does not already hold this serial, so repeated calls
            // with the same camera return false.
            if (!m_romexisCameraState.hasCamera(serial)) {
                m_romexisCameraState.cameraStatus = 1;
                m_romexisCameraState.cameraSerial = serial;
                updated = true;
                RxLogWriter.LOG.debug("Camera device " + ss.toString());
            }
        } else if (m_romexisCameraState.cameraStatus != 0) {
            m_romexisCameraState.cameraStatus = 0;
            m_romexisCameraState.cameraSerial = null;
            updated = true;
        }

        return updated;
    }

    public void exitRequested() {
        // Sends an all-cleared event to the unit but leaves the stored state and the connection
        // unchanged; with no unit nothing happens.
        if (m_localUnit != null) {
            ILocalRomexisCameraEventBuilder b = m_localUnit.createLocalRomexisCameraEventBuilder();
            if (b == null)
                return;
            b.setCameraStatus(0);
            b.setCameraSerial(null);
            b.setFeed(false);
            b.setRecordingLeft(0);
            b.setFreeze(false);
            m_localUnit.sendRomexisEvent(b.build());
        }
    }
}
