/*
 * Wraps a native VLC player behind the StreamingClient contract, so a network stream can be shown
 * in a Swing panel, paused with an overlay logo, snapshotted and recorded into clips. The
 * constructor prepares the native search paths, turns system properties into VLC command-line
 * options, and initialises the library and the panel. start then plays the URL with per-media
 * options built from the same settings. Native events arrive through the VlcEventListener
 * callbacks: videoOutput polls for the real video size on a background thread. The recording
 * callbacks, together with startRecording and stopRecording, drive the flags that decide when a
 * finished raw recording is moved to the user's file and reported to the VideoClipListener.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.SnapshotTaker;
import com.taltalor.romexis.solanna.stream.VideoClipListener;
import com.taltalor.romexis.solanna.stream.client.StreamSettings;
import com.taltalor.romexis.solanna.stream.client.StreamingClient;
import com.taltalor.romexis.solanna.tools.SystemProperty;
import com.sun.jna.NativeLibrary;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 *  Streaming client that plays, records and snapshots streams through the native VLC library.
 */
public class VlcStreamingClient extends VlcEventListener implements StreamingClient
{
	private static final Logger logger = LogManager.getLogger(VlcStreamingClient.class);

	public static final String VLC_PLUGIN_PATH = "VLC_PLUGIN_PATH";
	private static final String DEFAULT_LIBVLC_PATH_WIN = "libvlc";
	private static final String DEFAULT_LIBVLC_PATH_MAC_OS = "libvlc/lib";
	private static final String DEV_ENV_LIBVLC_PATH_WIN = "../../../native_lib/libvlc_win";
	private static final String DEV_ENV_LIBVLC_PATH_MAC_OS = "../../../native_lib/libvlc_mac_os/lib";
	public static final String LIBVLC = "libvlc";
	public static final String LOGO_RECORD = "x-taltalor-record.png";
	public static final String LOGO_FREEZE = "x-taltalor-freeze.png";
	public static final String PROPERTY_NETWORK_CACHING = "solanna.caching";
	public static final String PROPERTY_DEBUG = "solanna.debug";
	public static final String PROPERTY_VLC_PARAMS = "solanna.vlc.params";
	public static final String PROPERTY_VLC_LOWLATENCY_PARAMS = "solanna.vlc.lowlatency.params";
	public static final String PROPERTY_VLC_DEFAULT_PARAMS = "solanna.vlc.default.params";
	public static final String PROPERTY_LOGO = "solanna.logo";
	public static final String PROPERTY_MODE = "solanna.mode";
	public static final String PROPERTY_SOUND = "solanna.sound";
	public static final String MODE_LOWLATENCY = "lowlatency";
	public static final String PROPERTY_RESOLUTION_WAIT = "solanna.resolution.wait";
	public static final String PROPERTY_RESOLUTION_TRIES = "solanna.resolution.tries";

	public static final String DEFAULT_DEFAULT_PARAMS = "";
	/**
	 * Semicolon-separated VLC options without leading dashes. getVlcParametersFromProperty splits
	 * them and prefixes each with "--", so "rtsp-tcp;clock-jitter=60" becomes "--rtsp-tcp" and
	 * "--clock-jitter=60". Used in low-latency mode on Windows when no property replaces them.
	 */
	public static final String DEFAULT_LOWLATENCY_PARAMS = "rtsp-tcp;" + // use RTSP over TCP, not UDP
			"rtsp-rtp-reorder-threshold=0;" + // no packet reordering
			"rtsp-frame-buffer-size=400000;" + // frame buffer size in bytes
			"clock-jitter=60;" + // clock jitter limit
			"rtsp-pcr-offset=60;" + // initial clock offset
			"avcodec-hw=none;" + // disable hardware video decoding
			"avcodec-options={flags=low_delay,framedrop,strict=experimental}"; // use low delay decoding

	/**
	 * Same list as the Windows default minus the rtsp-pcr-offset option; chosen whenever
	 * VlcLibrary.isWindows() is false.
	 */
	public static final String DEFAULT_LOWLATENCY_PARAMS_MAC = "rtsp-tcp;" + // use RTSP over TCP, not UDP
			"rtsp-rtp-reorder-threshold=0;" + // no packet reordering
			"rtsp-frame-buffer-size=400000;" + // frame buffer size in bytes
			"clock-jitter=60;" + // clock jitter limit
			"avcodec-hw=none;" + // disable hardware video decoding
			"avcodec-options={flags=low_delay,framedrop,strict=experimental}"; // use low delay decoding

	/**
	 * Prefix matched by findAvcodecHwParameter after the first two characters of each argument
	 * have been stripped.
	 */
	public static final String PARAMETER_AVCODEC_HW = "avcodec-hw=";

	protected final MediaDimensionsListener m_listener;
	/**
	 * Filled by onMediaDimensions and handed to the dimensions listener; the same instance is
	 * overwritten for every new size.
	 */
	protected ProcessInfo m_processInfo = new ProcessInfo();
	protected StreamSettings m_streamSettings = null;
	protected String m_streamUrl = null;
	/**
	 * Directory where logo images are extracted and later looked up by enableLogoFile and
	 * disableLogoFile.
	 */
	protected final String m_tempDir;

	protected final VlcLibrary m_vlcLibrary;
	protected VlcVideoPanel m_vlcVideoPanel = null;
	protected boolean m_started = false;

	protected String m_recordingFile = null;
	/**
	 * Set only by the recordingStarted callback and cleared by recordingStopped, so isRecording
	 * reports what the player confirmed rather than what was requested.
	 */
	protected boolean m_recordingFlag = false;
	/**
	 * Marks that the stream ended while a recording was active, so stopRecording must finish the
	 * clip itself.
	 */
	protected boolean m_endReachedFlag = false;
	
	private String m_recordingPatient = null;
	
	/**
	 * Sent to every media as :network-caching by defaultMediaOptions.
	 */
	protected final int m_networkCachingMs;
	/**
	 * The avcodec-hw option without dashes, e.g. "avcodec-hw=none", or null when no argument set
	 * it.
	 */
	protected String m_avcodecHw = null;

	/**
	 * Base path given to VLC as --input-record-path; recordingStopped expects the finished
	 * recording at this path plus ".mp4".
	 */
	protected final String m_rawVideoFileName;
	protected static final String RAW_VIDEO_FILE_EXTENSION = ".mp4";
	
	protected VideoClipListener m_videoClipListener = null;
	
	/**
	 * Guards creation of m_videoDimensionsThread, so repeated videoOutput callbacks start at most
	 * one polling thread at a time.
	 */
	protected final Object m_videoDimensionsThreadLock = new Object();
	protected Thread m_videoDimensionsThread = null;

    public VlcStreamingClient(MediaDimensionsListener listener)
    {
    	logger.debug("VLC streaming client");
    	
    	this.m_tempDir = System.getProperty("java.io.tmpdir");
		this.m_listener = listener;
		this.m_rawVideoFileName = SnapshotTaker.defaultFilename("rawvideo", "");

		// check the VLC plugin path
		String pluginPath = System.getenv(VLC_PLUGIN_PATH);
		// Only logged; the plugin path is read from the environment and not used further here.
		if (pluginPath != null && !pluginPath.isEmpty()) {
	    	logger.debug("VLC_PLUGIN_PATH: " + pluginPath);
		} else {
			if (!VlcLibrary.isWindows()) {
				logger.debug(VLC_PLUGIN_PATH +" system variable is not set");
			}
		}
		
		// check libvlc path, falling back to the development environment path
		String libVlcPath;
		if (VlcLibrary.isWindows()) {
			libVlcPath = DEFAULT_LIBVLC_PATH_WIN;
		} else {
			libVlcPath = DEFAULT_LIBVLC_PATH_MAC_OS;
		}
		File libVlcDir = new File(libVlcPath);
		// The relative default is resolved against the working directory. When it is missing, the
		// development-tree path is tried, and if that is missing too, no libvlc directory is added
		// to any search path.
		if (!libVlcDir.exists() || !libVlcDir.isDirectory()) {
	    	logger.debug("libvlc folder does not exist or is not a directory: " + libVlcPath.toString());
	    	if (VlcLibrary.isWindows()) {
				libVlcPath = DEV_ENV_LIBVLC_PATH_WIN;
			} else {
				libVlcPath = DEV_ENV_LIBVLC_PATH_MAC_OS;
			}
			libVlcDir = new File(libVlcPath);
			if (libVlcDir.exists() && libVlcDir.isDirectory()) {
		    	logger.debug("Using libvlc from path " + libVlcPath);				
			} else {
				libVlcPath = null;
		    	logger.debug("libvlc directory not found!");
			}
		}

		// adding default path to the library search paths
		ArrayList<String> searchPaths = new ArrayList<String>();
		if (libVlcPath != null) {
			searchPaths.add(libVlcPath);
		}

		// extracting item from java.library.path and adding them to the search paths
		String jlp = System.getProperty("java.library.path");
		if (jlp != null && !jlp.isEmpty()) {
			String [] parts = jlp.split(File.pathSeparator);
			for (String part : parts) {
				String tp = part.trim();
				if (!tp.isEmpty()) {
					searchPaths.add(tp);
				}
			}
		}
		
		// adding the previous entries of jna.library.path to a temporary list before rewriting the property
		String current = System.getProperty("jna.library.path");
		// Existing jna.library.path entries stay first and in order. New search paths are appended
		// only when not already present, so building a second client does not add duplicates.
		if (current == null) {
			current = "";
		}
		ArrayList<String> currentJnaElements = new ArrayList<String>();
		if (!current.isEmpty()) {
			String [] parts = current.split(File.pathSeparator);
			for (String part : parts) {
				String tp = part.trim();
				if (!tp.isEmpty()) {
					currentJnaElements.add(tp);
				}
			}
		}
		
		// add additional elements
		for (String path : searchPaths) {
	    	logger.debug("Adding path to jna.library.path path: " + path.toString());
	    	if (!currentJnaElements.contains(path)) {
	    		currentJnaElements.add(path);
	    	}
		}

		// rebuild the jna.library.path
		current = "";
		// Each entry is followed by the path separator, so the rebuilt value ends with a trailing
		// separator, e.g. "a;b;" on Windows.
		for (String ele : currentJnaElements) {
			current += ele + File.pathSeparator;
		}
		System.setProperty("jna.library.path", current);
		logger.debug("java.library.path: " + System.getProperty("java.library.path"));
		logger.debug("jna.library.path: " + System.getProperty("jna.library.path"));

		// check library path
		if (libVlcPath != null) {
	    	logger.debug("Setting libvlc path to native lib search path: " + libVlcPath.toString());
			// tells the JNA library loader where to look for the file
			NativeLibrary.addSearchPath(LIBVLC, libVlcPath.toString());
			// configure the library to be used
			m_vlcLibrary = new VlcLibrary(new String[] { libVlcPath.toString() });
		} else {
			m_vlcLibrary = new VlcLibrary(new String[] { });
		}
		// Registers this object for the native event callbacks such as videoOutput and
		// recordingStarted.
		m_vlcLibrary.setListener(this);

		// configure the client
		List<String> args = new ArrayList<String>();
		// Arguments are collected in this order: title display off, optional --no-audio, the raw
		// record path that every clip is later moved from, optional -vvvv, then the mode-specific
		// options.
		args.add("--no-video-title-show");
        
        // check if sound is enabled in the system properties
        if (!SystemProperty.getBoolean(PROPERTY_SOUND, true)) {
            args.add("--no-audio");
        }
        
		// always record the stream for the purpose of video clips
		args.add(String.format("--input-record-path=%s", this.m_rawVideoFileName));

        // optionally set lots of debug logging
        if (SystemProperty.getBoolean(PROPERTY_DEBUG, false)) {
        	args.add("-vvvv");
        }

        // check if currently is operating in lowlatency mode
        String mode = SystemProperty.getString(PROPERTY_MODE, "");
        // Low-latency mode sets network caching to zero and prefers solanna.vlc.lowlatency.params,
        // then solanna.vlc.params, else the OS-specific default list. Any other mode forces
        // --rtsp-tcp, adds solanna.vlc.default.params (empty by default) and takes caching from
        // solanna.caching, default 500 ms.
        if (mode.equals(MODE_LOWLATENCY)) {
        	m_networkCachingMs = 0;

        	// Fetch the default values based on which OS is in use
    		String defaultLowLatencyParams = "";
    		if (VlcLibrary.isWindows()) {
    			defaultLowLatencyParams = DEFAULT_LOWLATENCY_PARAMS;
    		} else {
    			defaultLowLatencyParams = DEFAULT_LOWLATENCY_PARAMS_MAC;
    		}
    		
        	// use the low latency parameters, or the general parameters if only those are set
            if (SystemProperty.getString(PROPERTY_VLC_LOWLATENCY_PARAMS, null) != null) {
                args.addAll(this.getVlcParametersFromProperty(PROPERTY_VLC_LOWLATENCY_PARAMS, defaultLowLatencyParams));      
            } else if (SystemProperty.getString(PROPERTY_VLC_PARAMS, null) != null) {
            	args.addAll(this.getVlcParametersFromProperty(PROPERTY_VLC_PARAMS, defaultLowLatencyParams));
            } else {
            	args.addAll(this.getVlcParametersFromProperty(PROPERTY_VLC_LOWLATENCY_PARAMS, defaultLowLatencyParams));
            }
        } else {
        	// force to use RTSP over TCP rather than UDP
            args.add("--rtsp-tcp");

            // add the configured default parameters
            args.addAll(this.getVlcParametersFromProperty(PROPERTY_VLC_DEFAULT_PARAMS, DEFAULT_DEFAULT_PARAMS));

            // caching is a value for network jitter
            m_networkCachingMs = SystemProperty.getInt(PROPERTY_NETWORK_CACHING, 500);;
        }
        
        // store the hardware decoding parameter
        m_avcodecHw = this.findAvcodecHwParameter(args);

        // start the client
    	try {
			// If init throws VlcException, the error is only logged and m_vlcVideoPanel stays
			// null. getUIComponent then returns null, and setVideoPanelKeyListener cannot be used.
			m_vlcLibrary.init(args.toArray(new String[args.size()]));
	        
			// create the UI component
	        m_vlcVideoPanel = new VlcVideoPanel(m_vlcLibrary.getVideoSurface());
	        // make surface change size with the container, stretch to use whole space
	        m_vlcVideoPanel.addComponentListener(new ComponentAdapter() {
	            @Override
	            public void componentResized(ComponentEvent e) {
	                // Keeps the native surface the same size as the panel, so the video fills the
	                // container after every resize.
	                m_vlcVideoPanel.getVideoSurface().component().setSize(e.getComponent().getSize());
	            }
	          });
		} catch (VlcException e) {
	    	logger.catching(e);
		}
		
		// Logo images are extracted once, here; a failed extraction is only logged.
		if (isLogoFeatureEnabled()) {
			// extract logo files from the resources to temp directory
			try {
				this.extractLogoFiles();
			} catch (IOException e) {
				// nevermind, logo is not essential feature of this program
				logger.warn("Could not extract logo files, ignoring: " + e.toString());
			}
		}
    }

	/**
	 * Stores the native size and a displayed size clamped to the stream settings, then notifies
	 * the listener. For example, 1920x1080 with a maximum of 1280x720 gives 1280x720. Needs
	 * m_streamSettings, which start sets before playback begins.
	 */
	public void onMediaDimensions(int width, int height) {
		logger.debug("On media dim " + width + "x" + height);
		m_processInfo.m_originalWidth = width;
		m_processInfo.m_originalHeight = height;
		m_processInfo.m_displayedWidth = Math.min(width, m_streamSettings.videoMaxWidth);
		m_processInfo.m_displayedHeight = Math.min(height, m_streamSettings.videoMaxHeight);

		if (m_listener != null) {
			m_listener.onMediaDimensions(width, height, m_processInfo);
		}
	}

	@Override
	public int getNetworkCachingMs() {
		return m_networkCachingMs;
	}

	/**
	 * Settings are stored before playMedia so later dimension callbacks can clamp against them.
	 * m_started is set only if playMedia returns without throwing.
	 */
	@Override
	public void start(String streamUrl, StreamSettings settings) throws Exception {
		m_streamUrl = streamUrl;
		m_streamSettings = settings;
		this.playMedia();
		m_started = true;
	}

	/**
	 * Reuses the settings from an earlier start, or default StreamSettings on the first call.
	 */
	@Override
	public void start(String streamUrl) throws Exception {
		if (m_streamSettings != null) {
			this.start(streamUrl, m_streamSettings);
		} else {
			this.start(streamUrl, new StreamSettings());
		}
	}

	protected void playMedia() {
		this.vlcJavaApi().playMedia(m_streamUrl, this.defaultMediaOptions()); 
	}
	
	@Override
	public void restart() {
		this.vlcJavaApi().restart(m_streamUrl, this.defaultMediaOptions());
	}
	
	/**
	 * Builds per-media options with a leading colon. For example, caching 500 and
	 * "avcodec-hw=none" give ":network-caching=500" and ":avcodec-hw=none".
	 */
	protected String[] defaultMediaOptions() {
		
		List<String> options = new ArrayList<String>();
		
		options.add(":network-caching=" + m_networkCachingMs);

		if (m_avcodecHw != null) {
			options.add(":" + m_avcodecHw);
		}
		
		for (String elem : options) {
			logger.debug("Video option: " + elem);
		}

		return options.toArray(new String[0]);
	}

	/**
	 * Logs playback statistics, shows or hides the freeze logo, then pauses or resumes the player.
	 */
	@Override
	public void freeze(boolean frozen) {

		logger.debug(this.vlcJavaApi().getMediaStats());
		
		if (frozen) {
			// show the stream freeze indicator
			this.enableLogoFile(LOGO_FREEZE);
		} else {
			// hide the stream freeze indicator
			this.disableLogoFile();
		}
		
		this.vlcJavaApi().pause(frozen);
	}

	@Override
	public void stop() throws Exception {
		this.vlcJavaApi().stop();
		m_started = false;
	}

	@Override
	public boolean isStarted() {
		return m_started;
	}

	@Override
	public boolean isPlaying() {
		return this.vlcJavaApi().isPlaying();
	}

	/**
	 * Patient and target file are stored before VLC is asked to record. recordingStarted sets
	 * m_recordingFlag only when m_recordingFile is set, and recordingStopped needs both values to
	 * report the clip.
	 */
	@Override
	public void startRecording(String patient) throws Exception {
		m_recordingPatient = patient;
		m_recordingFile = SnapshotTaker.defaultFilename("video", "mp4");
		this.enableLogoFile(LOGO_RECORD);
		this.vlcJavaApi().startRecording(m_recordingFile);
	}

	/**
	 * Normally the clip is finished by the recordingStopped callback. This method calls it
	 * directly only when mediaPlayerEndReached flagged that the stream ended during recording.
	 */
	@Override
	public void stopRecording() throws Exception {
		// stop recording, wait for end callback
		this.disableLogoFile();
		this.vlcJavaApi().stopRecording();

		// if the stream end was reached during recording, finish the video clip here
		if (m_endReachedFlag) {
			m_endReachedFlag = false;
			this.recordingStopped();
		}
	}

	@Override
	public boolean isRecording() {
		return m_recordingFlag;
	}

	@Override
	public void setVideoClipListener(VideoClipListener listener) {
		m_videoClipListener = listener;
	}
	
	@Override
    public void setVideoPanelKeyListener(KeyListener listener) {
		m_vlcVideoPanel.getVideoSurface().component().setFocusable(true);
		m_vlcVideoPanel.getVideoSurface().component().addKeyListener(listener);
	}

	@Override
	public Component getUIComponent() {
		return m_vlcVideoPanel;
	}

	/**
	 * Stop failures are logged so the native player is still closed.
	 */
	@Override
	public void close() {
		try {
			this.stop();
		} catch (Exception e) {
			logger.catching(e);
		}
		this.vlcJavaApi().close();
	}

	@Override
	public RenderedImage provide() {
		return this.vlcJavaApi().getSnapshot();
	}
	

	protected void extractLogoFiles() throws IOException {
		this.extractLogoFile(LOGO_RECORD);
		this.extractLogoFile(LOGO_FREEZE);
	}

	/**
	 * Does nothing when the file already exists in the temp directory, so an older copy is kept.
	 * The resource name is relative, so it is looked up in this class's package; a missing
	 * resource becomes an IOException.
	 */
	protected void extractLogoFile(String fileName) throws IOException {
		Path target = Paths.get(m_tempDir, fileName);
		if (target.toFile().exists()) {
			return;
		}
		try (InputStream is = getClass().getResourceAsStream(fileName)) {
			if (is == null) {
				throw new IOException("Resource not found!");
			}
			Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
	     }
	}

	protected void enableLogoFile(String fileName) {
		
		if (!this.isLogoFeatureEnabled()) {
			return;
		}
		
		Path logoPath = Paths.get(m_tempDir, fileName);
		this.vlcJavaApi().enableLogo(logoPath.toString(), true);
	}
	
	/**
	 * Always passes the freeze logo path with enable set to false, whether a freeze or a recording
	 * indicator was shown.
	 */
	protected void disableLogoFile() {
		
		if (!this.isLogoFeatureEnabled()) {
			return;
		}
		
		Path logoPath = Paths.get(m_tempDir, LOGO_FREEZE);
		this.vlcJavaApi().enableLogo(logoPath.toString(), false);
	}
	
	/**
	 * Returns the library when present; otherwise it returns an implementation that does nothing
	 * and answers null, false or an empty string.
	 */
	protected VlcJavaApi vlcJavaApi() {
		if (m_vlcLibrary != null) {
			return m_vlcLibrary;
		} else {
			// return a placeholder
			return new VlcJavaApi() {
				@Override public String getVersion() {return null;}
				@Override public void enableLogo(String logoFile, boolean enable) {}
				@Override public boolean playMedia(String mrl, String[] mediaOptions) {return false;}
				@Override public void pause(boolean paused) {}
				@Override public void stop() {}
				@Override public boolean isPlaying() {return false;}
				@Override public BufferedImage getSnapshot() {return null;}
				@Override public Dimension getVideoDimensions() {return null;}
				@Override public String getMediaStats() {return "";}
				@Override public void close() {}
				@Override public void startRecording(String filename) {}
				@Override public void stopRecording() {}
				@Override public boolean restart(String mrl, String[] mediaOptions) {return false;}
			};
		}
	}
	
	@Override
	protected void videoOutput() {
		// Read on every callback, so property changes apply to the next poll. The defaults give 5
		// tries 300 ms apart, up to about 1.5 s.
		final int resolutionWait = SystemProperty.getInt(PROPERTY_RESOLUTION_WAIT, 300);
		final int resolutionTries = SystemProperty.getInt(PROPERTY_RESOLUTION_TRIES, 5);

		synchronized (m_videoDimensionsThreadLock) {
			// A callback that arrives while the previous poll thread is alive is ignored, so only
			// one thread reports dimensions at a time.
			if (m_videoDimensionsThread != null && m_videoDimensionsThread.isAlive()) {
		    	logger.debug("Playing now, resolution fetch is already running, ignoring this callback");
		    } else {
		    	logger.debug("Playing now, resolution fetch in "+ resolutionWait + " ms for " + resolutionTries +" times");
		    	m_videoDimensionsThread = new Thread(() -> {
		    		for (int i = 0; i < resolutionTries; i++) {
		    			// Each try sleeps first, giving the player time to report the size; an
		    			// interrupt only cuts the current wait short.
		    			try { Thread.sleep(resolutionWait); } catch (InterruptedException e) {}
		    			logger.debug("Getting dimensions now, try #" + i);
		    			if (m_vlcLibrary == null) {
		    				break;
		    			} else {
			    			Dimension d = m_vlcLibrary.getVideoDimensions();
			    			// A null result is retried silently, and a zero width or height is
			    			// retried as well. After the last try the loop ends without notifying
			    			// anyone.
			    			if (d != null) {
			    				if (d.width == 0 || d.height == 0) {
			    					logger.debug("Zero dimensions reported, ignoring");
			    					if (i == (resolutionTries-1)) {
			    						logger.debug("Giving up trying to get the resolution");
			    					}
			    					continue;
			    				}
			    				// Runs on the polling thread, so listeners receive
			    				// onMediaDimensions off the caller's thread.
			    				this.onMediaDimensions(d.width, d.height);
			    				break;
			    			}
		    			}
		    		}
		    	});
		    	m_videoDimensionsThread.start();
		    }
		}    	
    }

	@Override
	protected void mediaPlayerPlaying() {
	}

	@Override
	protected void mediaPlayerStopped() {
	}

	@Override
	protected void mediaPlayerEndReached() {
    	logger.debug("Media player end reached!");
		// Only matters during a recording; stopRecording later consumes and clears this flag.
		if (m_recordingFlag) {
			m_endReachedFlag = true;
		}
	}

	@Override
	protected void recordingStarted() {
    	logger.debug("Recording started");
    	if (m_recordingFile != null) {
			m_recordingFlag = true;    		
    	}
	}

	@Override
	protected void recordingStopped() {
    	logger.debug("Recording stopped");
		// The guard makes a second stop event harmless, because the flag is cleared before any
		// file work.
		if (m_recordingFlag) {

			// stop recording
			m_recordingFlag = false;

			// move the recorded raw video to the MP4 file expected by the user
			if (m_recordingFile != null) {
				
				// copy variables so that they won't be overwritten
				String file = m_recordingFile;
				// Fields are copied and cleared first, so a new startRecording during the move
				// cannot be mixed up with this clip.
				m_recordingFile = null;
				String patient = m_recordingPatient;
				m_recordingPatient = null;

				try {
					// The raw recording is taken from the configured record path plus ".mp4", and
					// the move is retried for up to 3000 ms. On success the listener gets
					// videoClipTaken; on failure it gets videoClipFailed with code 1400 and the
					// error text.
					Path sourcePath = Paths.get(m_rawVideoFileName + RAW_VIDEO_FILE_EXTENSION);
					Path targetPath = Paths.get(file);
					this.waitAndMoveFile(sourcePath, targetPath, 3000);
					
					if (m_videoClipListener != null) {
						m_videoClipListener.videoClipTaken(m_streamUrl, file, patient);
					}
				} catch (IOException e) {
					if (m_videoClipListener != null) {
						m_videoClipListener.videoClipFailed(m_streamUrl, file, patient, 1400, e.toString());
					}
				}
			}
			
		}
	}
	
	/**
	 * Tries Files.move every 200 ms, so 3000 ms gives 15 attempts. The first success ends the
	 * loop; otherwise the last IOException is rethrown. An interrupt stops the retries early.
	 */
	private void waitAndMoveFile(Path p1, Path p2, int milliseconds) throws IOException {
		int checkInterval = 200;
		int rounds = milliseconds/checkInterval;
		IOException lastException = null;
		boolean success = false;
		try {
			for (int i=0; i<rounds; i++) {
				try {
					Files.move(p1, p2);
					success = true;
					break;
				} catch (IOException e) {
					lastException = e;
					logger.debug("Wait round #" + i);
					Thread.sleep(checkInterval);
				}
			}
		} catch (InterruptedException e) {
		}
		if (!success) {
			throw lastException;
		}
	}

	/**
	 * Reads the property, falling back to defaultValue, and splits it on semicolons. Empty pieces
	 * are dropped, and each remaining piece is trimmed and prefixed with "--".
	 */
	private List<String> getVlcParametersFromProperty(String propertyName, String defaultValue) {
    	ArrayList<String> result = new ArrayList<String>();
    	String propertyValue = SystemProperty.getString(propertyName, defaultValue);
    	String [] values = propertyValue.split(";");
    	for (int i=0; i<values.length; i++) {
    		if (values[i] != null && !values[i].isEmpty()) {
	    		result.add("--" + values[i].trim());
		    	logger.debug("LibVLC parameter: --" + values[i].trim());
    		}
    	}
    	return result;
    }
    
    /**
     * Strips the first two characters of every argument and keeps the last one that starts with
     * "avcodec-hw=", so a later option overrides an earlier one. For example, "--avcodec-hw=none"
     * yields "avcodec-hw=none".
     */
    private String findAvcodecHwParameter(List<String> parameters) {
    	String result = null;
    	for (String elem : parameters) {
        	String plainElem = elem.substring(2);
    		if (plainElem.startsWith(PARAMETER_AVCODEC_HW)) {
    			result = plainElem;
    		}
    	}
    	return result;
    }
    
    /**
     * The solanna.logo property defaults to true and is read on every call, so extraction and logo
     * toggling follow its current value.
     */
    private static boolean isLogoFeatureEnabled() {
    	return SystemProperty.getBoolean(PROPERTY_LOGO, true);
	}

}
