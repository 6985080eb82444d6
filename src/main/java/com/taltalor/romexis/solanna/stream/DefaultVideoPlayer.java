/*
 * Runs one shared video window that plays a camera stream through a streaming client and routes
 * control-panel actions to that client. The lazily created instance builds the frame, control
 * panel, streaming client and snapshot taker once, in its constructor. start takes the first URL
 * of a source, shows the frame and calls startStreaming, while stop and the window-close handler
 * stop the client again. Freeze, recording, display switching and snapshots act on the client and
 * report back through the optional status listener. Pressing F stops the stream, toggles full
 * screen and restarts on the last URL, and a RecordingStopper ends clips once the configured
 * length is reached.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.stream.client.StreamSettings;
import com.taltalor.romexis.solanna.stream.client.StreamingClient;
import com.taltalor.romexis.solanna.stream.client.StreamingClientFactory;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultVideoPlayer implements SimpleControlPanel.Listener, RecordingStopper.Listener {
    private static final Logger logger = LogManager.getLogger(DefaultVideoPlayer.class);

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DefaultVideoPlayer m_instance = null;
    /**
     * Values sent to onRecording: -1 means recording with no time limit and 0 means recording
     * stopped; any positive value is the clip length itself.
     */
    public static final int RECORDING_ON = -1;
    public static final int RECORDING_OFF = 0;

    private static final String DEFAULT_FRAME_TITLE = "Taltalor Solanna Vision";

    
    // Property names
    protected static final String PROPERTY_MONITOR = "solanna.monitor";
    /**
     * Read once, when the RecordingStopper field is initialized; the default of 0 is treated as no
     * time limit in buttonStartRecording.
     */
    protected static final String PROPERTY_CLIPLENGTH = "solanna.cliplength";
    
    // Property defaults
    protected static final int MONITOR_DEFAULT = 0;

    // Components
    private final StreamingClient m_streamingClient;
    private DefaultVideoFrame m_videoFrame = null;
    private SimpleControlPanel m_controlPanel = null;
    private final SnapshotTaker m_snapshotTaker;
    private SnapshotTaker.Listener m_snapshotListener = null;
    /**
     * Snapshot URL chosen in the control panel; start resets it to null, so takePhoto falls back
     * to the stream source until a new choice is made.
     */
    protected String m_selectedSnapshotUrl = null;
    /**
     * The same instance is added to the frame and to the client's video panel, so F works
     * whichever of them has focus.
     */
    protected final FullScreenKeyListener m_fullScreenKeyListener;
    
    // State
    private StreamSource m_streamSource = null;
    /**
     * Last URL handed to startStreaming, reused when the F key restarts the stream.
     */
    private String m_streamUrl = null;
    /**
     * Flipped by freeze and cleared by reportFreezeOff, which does not touch the client.
     */
    protected boolean m_freezeActive = false;
    protected boolean m_showControls = false;

    // Full-screen key listening
    private static final int KEYCODE_F = KeyEvent.VK_F;
    /**
     * Each step is caught and logged on its own, so a failed stop still lets the toggle and the
     * restart run.
     */
    protected class FullScreenKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {}
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KEYCODE_F) {
                try {
                    stopStreaming();
                } catch (Exception e1) {
                    logger.catching(e1);
                }
                toggleFullScreen();
                try {
                    // By now m_fullscreen is TRUE or FALSE, so startStreaming restarts with the
                    // client's previous settings instead of building new StreamSettings.
                    startStreaming(m_streamUrl);
                } catch (Exception e1) {
                    logger.catching(e1);
                }
            }
        }
        @Override
        public void keyReleased(KeyEvent arg0) {}

    }

    // Monitor mechanism
    private int m_currentMonitor = 1;
    
    // fullscreen mechanism
    public enum FullScreenState { UNSET, FALSE, TRUE };
    /**
     * Stays UNSET until the first F press; while it is UNSET, every startStreaming call sets the
     * frame mode from fresh StreamSettings.
     */
    private FullScreenState m_fullscreen = FullScreenState.UNSET;

    // external object to know when video state changes
    protected VideoPlayerStatusListener m_statusListener = null;
    
    /**
     * Field initializers run before the constructor body, so the clip length is fixed at
     * construction; this player is the stopper's listener and gets timedRecordingStop.
     */
    protected final RecordingStopper m_recordingStopper = new RecordingStopper(
            DefaultVideoPlayer.this,
            SystemProperty.getInt(DefaultVideoPlayer.PROPERTY_CLIPLENGTH, 0));

    
    /**
     * Lazily creates the single player on first use; the constructor builds the window, so the
     * first call does all UI setup.
     */
    public static DefaultVideoPlayer getInstance() {
        if (m_instance == null) {
            m_instance = new DefaultVideoPlayer();
        }
        return m_instance;
    }
    
    /**
     * Puts the control panel into the frame, or removes it when given false; the early return
     * relies on m_showControls matching what the frame currently shows.
     */
    public void showControls (boolean showControls) {
        if (m_showControls == showControls) return; // already done
        m_showControls = showControls;
        m_videoFrame.updateControlPanel(showControls ? m_controlPanel : null);
    }

    /**
     * The frame is created first because the factory receives it and the client's UI component is
     * placed into it; the frame opens on the screen chosen by getDefaultGraphicsConfiguration.
     */
    private DefaultVideoPlayer() {
        m_videoFrame = new DefaultVideoFrame(DEFAULT_FRAME_TITLE, this.getDefaultGraphicsConfiguration());
        
        // Set the current monitor from property
        m_currentMonitor = SystemProperty.getInt(PROPERTY_MONITOR, MONITOR_DEFAULT);

        // Create the controls panel
        m_controlPanel = new SimpleControlPanel(this);

        // Create the streaming client
        StreamingClientFactory factory = new StreamingClientFactory();
        m_streamingClient = factory.createStreamingClient (m_videoFrame);

        m_snapshotTaker = new SnapshotTaker ();
        m_fullScreenKeyListener = new FullScreenKeyListener();
        
        // Set the component from the streaming client
        Component component = m_streamingClient.getUIComponent();
        if (component != null) {
            m_videoFrame.setVideoComponent (component);
        }

        // Initialize the control panel
        m_controlPanel.init();

        // Handle the close button
        m_videoFrame.addWindowListener(new WindowAdapter() {
            // Closing the window first stops streaming and hides the frame through stop, then
            // closes the client.
            @Override
            public void windowClosing(WindowEvent e) {
                logger.debug("Window closing");
                DefaultVideoPlayer.this.stop();
                if (m_streamingClient != null) {
                    m_streamingClient.close();
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
                logger.debug("Window closed");
            }
        });

        // The frame must be focusable to receive key events for the F shortcut.
        m_videoFrame.setFocusable(true);
        m_videoFrame.addKeyListener(m_fullScreenKeyListener);
        m_streamingClient.setVideoPanelKeyListener(m_fullScreenKeyListener);
    }

    /**
     * Only the first URL of the source is streamed. A null source returns with no change, while a
     * source with an empty list or a null first URL still becomes current and reaches the control
     * panel before returning. A client that is already running is stopped first, and a failure
     * there is only logged.
     */
    public void start(StreamSource streamSource) {
        if (streamSource == null) {
            logger.debug("Cannot play from null source");
            return;
        }

        setStreamSource(streamSource);
        
        List<String> streamUrls = streamSource.getStreamUrls();
        m_selectedSnapshotUrl = null;
        m_controlPanel.setStreamSource(streamSource);

        // Sanity check on the URLs
        if (streamUrls == null || streamUrls.size() == 0) {
            logger.debug("Streaming from null url list not supported");
            return;
        }
        String streamUrl = streamUrls.get(0);
        if (streamUrl == null) {
            logger.debug("Streaming from null url not supported");
            return;
        }

        // Stop if we're already streaming
        if (m_streamingClient.isStarted()) {
            logger.debug("Streaming is already started--stopping and restarting");
            try {
                m_streamingClient.stop();
            } catch (Exception e1) {
                logger.debug("Error stopping: "+e1.toString());
            } 
        }
        
        // Start streaming
        m_videoFrame.setTitle(String.format("%s - %s", m_streamSource.getName(), DEFAULT_FRAME_TITLE));
        
        m_videoFrame.setVisible(true);
        
        startStreaming(streamUrl);
    }
    
    public void setStreamSource(StreamSource streamSource) {
        m_streamSource = streamSource;
    }

    /**
     * Stops the client and hides the frame without closing the client, so start can be called
     * again later.
     */
    public void stop() {
        stopStreaming();
        m_videoFrame.setVisible(false);
    }
    
    /**
     * Each call flips the freeze state, so a second call resumes the stream; the listener gets the
     * new state.
     */
    public void freeze() {
        m_freezeActive = !m_freezeActive;
        m_streamingClient.freeze(m_freezeActive);
        if (m_statusListener != null) {
            m_statusListener.onFreeze(m_freezeActive);
        }
    }

    /**
     * m_currentMonitor is 1-based and steps through the screens in order. For example, with three
     * screens, 2 becomes 3 (using gs[2]) and 3 wraps to 1; the property default 0 becomes 1. With
     * one screen it is reset to 1 and reported without moving the frame.
     */
    public void switchDisplay() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        
        // If no screens found, no action necessary
        if (gs.length == 0) {
            logger.debug("No monitors detected, not switching");
            return;
        } 

        // Only one monitor, stay on first
        else if (gs.length == 1) {
            logger.debug("Only one monitor, not switching");
            m_currentMonitor = 1;
            if (m_statusListener != null) {
                m_statusListener.onSwitchDisplay(1);
            }
            return;
        } 
        
        // More than 1 screen; switch to next one and wrap around
        else {

            // Increment monitor by 1, but if we are currently on the last screen,
            // then wrap around
            if (m_currentMonitor >= gs.length) {
                m_currentMonitor = 1;
            } else {
                m_currentMonitor += 1;
            }

            logger.debug("Switching monitor to " + m_currentMonitor);
        
            // Get the monitor bounds
            Rectangle monitorBounds = gs[m_currentMonitor - 1].getDefaultConfiguration().getBounds();
            
            // Move the window to the new monitor
            m_videoFrame.setLocation(monitorBounds.x, monitorBounds.y);
            
            // Maximizing after the move makes the frame fill the new monitor; OR-ing keeps any
            // other extended-state bits already set.
            m_videoFrame.setExtendedState(m_videoFrame.getExtendedState()
                    | Frame.MAXIMIZED_BOTH);
            if (m_statusListener != null) {
                m_statusListener.onSwitchDisplay(m_currentMonitor);
            }
            
        }
    }

    public void setSnapshotListener (SnapshotTaker.Listener snapshotListener) {
        m_snapshotListener = snapshotListener;
    }
    public void setVideoClipListener (VideoClipListener videoClipListener) {
        m_streamingClient.setVideoClipListener(videoClipListener);
    }

    public void setStatusListener (VideoPlayerStatusListener statusListener) {
        m_statusListener = statusListener;
    }
    
    /**
     * One snapshot comes from the client, and a second comes from the selected snapshot URL when
     * one is set, otherwise from the stream source; both results go to m_snapshotListener.
     */
    public void takePhoto() {
        m_snapshotTaker.takeFrom(m_streamingClient, m_snapshotListener);
        if (m_selectedSnapshotUrl != null) {
            m_snapshotTaker.takeFrom(m_selectedSnapshotUrl, m_snapshotListener);
        } else {
            m_snapshotTaker.takeFrom(m_streamSource, m_snapshotListener);
        }
    }

    public void setDefaultCloseOperation(int defaultCloseOperation) {
        m_videoFrame.setDefaultCloseOperation(defaultCloseOperation);
    }

    /**
     * Start recording through the control panel, or directly if there is no panel.
     */
    public void startRecording () {
        if (m_controlPanel != null) {
            m_controlPanel.setRecording(true);
        } else {
            buttonStartRecording(); // no panel, start recording directly
        }
    }
    
    /**
     * Stop recording through the control panel, or directly if there is no panel.
     */
    public void stopRecording () {
        if (m_controlPanel != null) {
            m_controlPanel.setRecording(false);
        } else {
            buttonStopRecording(); // no panel, stop recording directly
        }
    }

    /**
     * Close the video frame and the streaming client
     */
    public void close() {
        m_videoFrame.close();
        m_streamingClient.close();
    }
    
    /**
     * A null or empty URL returns without changing any state. Any exception is logged and
     * swallowed, so callers such as the F key handler continue.
     */
    protected void startStreaming(String streamUrl) {
        if (streamUrl == null || streamUrl.isEmpty()) {
            return;
        }
        
        try
        {
            logger.debug("Start streaming "+streamUrl);
            m_streamUrl = streamUrl;
            if (m_fullscreen == FullScreenState.UNSET) {
                // full screen not toggled yet, use the stream settings
                StreamSettings ss = new StreamSettings();
                // When the settings cap the video height and the frame is decorated, the cap is
                // replaced by the height left after the taskbar, the top inset and the control
                // panel.
                if (ss.videoMaxHeight > 0 && !ss.undecorated) {
                    ss.videoMaxHeight = this.getMaxHeightWithControlPanel();
                    logger.debug("Max height: "+ss.videoMaxHeight);
                }
                m_videoFrame.setFullScreen(ss.undecorated);
                m_streamingClient.start(m_streamUrl, ss);
            } else {
                // full screen has been toggled, use previous settings
                m_streamingClient.start(m_streamUrl);
            }
            // A newly started stream clears the freeze flag and tells the listener that freeze is
            // off.
            if (m_freezeActive) {
                reportFreezeOff();
            }
        } catch (Exception e) {
            logger.catching(e);
        }
    }
    
    protected void stopStreaming() {
        try {
            m_streamingClient.stop();
            // Reached only if the client stops without throwing; the stopper is reset even when
            // nothing was being recorded.
            m_recordingStopper.stoppedRecording();
        } catch (Exception e) {
            logger.catching(e);
        }
    }

    /***********************************************
     * SimpleControlPanel.Listener methods
     ***********************************************/
    
    @Override
    public void buttonStartStreaming (String streamUrl) {
        startStreaming(streamUrl);
    }

    @Override
    public void buttonStopStreaming () {
        stopStreaming();
    }
    
    @Override
    public void buttonTakePhoto (String snapshotUrl) {
        m_snapshotTaker.takeFrom(m_streamingClient, m_snapshotListener);
        m_snapshotTaker.takeFrom(m_selectedSnapshotUrl, m_snapshotListener);
    }

    @Override
    public void buttonFreeze () {
        freeze();
    }

    @Override
    public void buttonStartRecording () {
        // If starting fails, the stopper is not started and the listener is not told. The listener
        // gets RECORDING_ON when the clip length is 0, or else the length, for example 30 for a
        // clip length of 30.
        try {
            m_streamingClient.startRecording(null);
            m_recordingStopper.startedRecording();
            if (m_statusListener != null) {
                // a clip length of 0 means recording without a time limit
                m_statusListener.onRecording(
                        m_recordingStopper.getClipLength() == 0 ? RECORDING_ON :
                            m_recordingStopper.getClipLength());
                this.reportFreezeOff();
            }
        } catch (Exception e) {
            logger.debug("Error starting recording: "+e.toString());
        }
    }

    @Override
    public void buttonStopRecording () {
        // Stops the client's recording, resets the stopper and reports RECORDING_OFF; errors are
        // only logged.
        try {
            m_streamingClient.stopRecording();
            m_recordingStopper.stoppedRecording();
            if (m_statusListener != null) {
                m_statusListener.onRecording(RECORDING_OFF);
                this.reportFreezeOff();
            }
        } catch (Exception e) {
            logger.debug("Error stopping recording: "+e.toString());
        }
    }
    
    @Override
    public void selectedSnapshotUrlChanged (String snapshotUrl) {
        m_selectedSnapshotUrl = snapshotUrl;
    }

    /**
     * Goes through stopRecording, so the control panel's recording state is updated the same way
     * as for a user stop.
     */
    @Override
    public void timedRecordingStop (int recordedLength) {
        logger.debug ("Timed recording stop");
        this.stopRecording();
    }
    
    /***********************************************
     * Protected methods
     ***********************************************/
    
    /**
     * Return the maximum usable height on screen, which is past whatever taskbar is open
     * and which accounts for the size of the control panel as well
     * @return the usable height in pixels
     */
    protected int getMaxHeightWithControlPanel () {
        // Get available screen space and reservation
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        GraphicsConfiguration gc = m_videoFrame.getGraphicsConfiguration();
        int top = Toolkit.getDefaultToolkit().getScreenInsets(gc).top; // space for title bar
        // taskbar (may be elsewhere on screen, pretend it's on bottom)
        Rectangle ss2 = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Example: a screen height of 1080 with maximum window bounds 1040 gives bottom 40; with
        // top inset 0 and a 60 px panel the result is 1080 - 60 - 0 - 40 = 980.
        int bottom = ss.height - ss2.height;
        return ss.height - m_controlPanel.getPreferredSize().height - top - bottom;
        
    }
    
    /**
     * Returns null when no screen device exists, the only device when there is one, and otherwise
     * the device chosen from the monitor property.
     */
    protected GraphicsConfiguration getDefaultGraphicsConfiguration () {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        if (devices.length == 1) return devices[0].getDefaultConfiguration();
        if (devices.length == 0) return null;
        // have to decide which screen to use...
        return this.pickDesiredGraphicsConfiguration(devices);
    }
    
    protected GraphicsConfiguration pickDesiredGraphicsConfiguration (
            GraphicsDevice[] devices) {
        
        int monitor = SystemProperty.getInt(PROPERTY_MONITOR, MONITOR_DEFAULT);
        logger.debug("Detected "+devices.length+" screens, using screen "+monitor);

        // The property is 1-based; 0 or a number past the last device picks the last device, so
        // two screens with a property of 5 give devices[1].
        if (monitor == 0 || monitor > devices.length) {
            return devices[devices.length - 1].getDefaultConfiguration();
        }
        return devices[monitor - 1].getDefaultConfiguration();
    
    }
    
    /**
     * Toggle full screen mode. If not set yet, start from the opposite of the
     * undecorated stream setting; otherwise switch between full screen and windowed.
     */
    protected void toggleFullScreen() {
        // After any call the state is TRUE or FALSE, never UNSET again, so later startStreaming
        // calls keep the client's previous settings.
        if (m_fullscreen == FullScreenState.UNSET) {
            StreamSettings settings = new StreamSettings();
            m_fullscreen = settings.undecorated ? FullScreenState.FALSE : FullScreenState.TRUE;
        } else {
            m_fullscreen = m_fullscreen == FullScreenState.FALSE ? FullScreenState.TRUE : FullScreenState.FALSE;
        }
        m_videoFrame.setFullScreen(m_fullscreen == FullScreenState.TRUE);
    }

    /**
     * Mark freeze as off and notify the status listener, without touching the
     * streaming client.
     */
    protected void reportFreezeOff () {
        m_freezeActive = false;
        if (m_statusListener != null) {
            m_statusListener.onFreeze(false);
        }
    }
}
