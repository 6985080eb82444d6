/*
 * One libVLC player behind VlcJavaApi. libVLC ("libvlc" on Windows, "vlc" elsewhere) is loaded
 * only by init; until init succeeds every call does nothing and answers null or false, so the
 * program runs without libVLC. Recording restarts the stream with an output chain that also writes
 * it to the --input-record-path given to init, plus ".mp4".
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * init fills m_libvlc, m_instance and m_player; m_mrl and m_mediaOptions keep the last played
 * stream, so that recording can replay it with extra options. getVersion, getSnapshot and
 * getVideoDimensions take no lock.
 */
public class VlcLibrary implements VlcJavaApi {
    private static final Logger logger = LogManager.getLogger(VlcLibrary.class);

    // libvlc_event_e values of libVLC 3
    private static final int EVENT_PLAYING = 0x104;
    private static final int EVENT_STOPPED = 0x106;
    private static final int EVENT_END_REACHED = 0x109;
    private static final int EVENT_VOUT = 0x112;
    // libvlc_video_logo_option_t values
    private static final int LOGO_ENABLE = 0;
    private static final int LOGO_FILE = 1;
    /**
     * Any init argument with this prefix sets m_recordPath to the rest of the argument; the last
     * such argument wins.
     */
    private static final String RECORD_PATH_ARGUMENT = "--input-record-path=";

    private final String[] m_searchPaths;
    /**
     * When this is null, events are dropped and recording calls tell no one.
     */
    private VlcEventListener m_listener;
    private ILibVlc m_libvlc;
    private NativeTypes.libvlc_instance_t m_instance;
    private NativeTypes.libvlc_media_player_t m_player;
    /**
     * This is the media currently set on the player; it is released when replaced or on close.
     */
    private NativeTypes.libvlc_media_t m_media;
    private VideoSurface m_videoSurface;
    /** Kept referenced for as long as libVLC may call it. */
    private ILibVlc.libvlc_callback_t m_eventCallback;
    private String m_recordPath;
    /**
     * Null until playMedia; until then play and both recording methods do nothing.
     */
    private String m_mrl;
    /**
     * Never null, because playMedia replaces null with an empty array and recording copies from
     * it.
     */
    private String[] m_mediaOptions = new String[0];

    /** Folders searched for libVLC first. */
    public VlcLibrary(String[] searchPaths) {
        m_searchPaths = searchPaths;
    }

    public static boolean isWindows() {
        return Platform.isWindows();
    }

    public void setListener(VlcEventListener listener) {
        m_listener = listener;
    }

    /** Loads libVLC and creates the player with the given libVLC arguments. */
    public synchronized void init(String[] args) throws VlcException {
        // The preferred name differs per platform; for example, on Linux JNA maps "vlc" to
        // libvlc.so.
        String[] names = isWindows() ? new String[] { "libvlc", "vlc" } : new String[] { "vlc", "libvlc" };
        UnsatisfiedLinkError loadError = null;
        for (String name : names) {
            for (String path : m_searchPaths) {
                // JNA keeps search paths per library name, so the folders are added for each name
                // before it is tried.
                NativeLibrary.addSearchPath(name, path);
            }
            try {
                m_libvlc = Native.load(name, ILibVlc.class);
                break;
            } catch (UnsatisfiedLinkError e) {
                // Only the last failure is kept, as the cause when every name fails.
                loadError = e;
            }
        }
        if (m_libvlc == null) {
            throw new VlcException("libVLC not found", loadError);
        }
        logger.debug("libVLC " + m_libvlc.libvlc_get_version() + ", arguments " + Arrays.toString(args));
        for (String arg : args) {
            if (arg.startsWith(RECORD_PATH_ARGUMENT)) {
                m_recordPath = arg.substring(RECORD_PATH_ARGUMENT.length());
            }
        }
        // libVLC gets every argument, the record path one included, and answers null when it
        // cannot start.
        m_instance = m_libvlc.libvlc_new(args.length, args);
        if (m_instance == null) {
            throw new VlcException("libVLC instance could not be created");
        }
        m_player = m_libvlc.libvlc_media_player_new(m_instance);
        if (m_player == null) {
            throw new VlcException("libVLC media player could not be created");
        }
        // The callback passes only the event type on to onEvent.
        m_eventCallback = (event, userData) -> onEvent(event.getInt(0));
        NativeTypes.libvlc_event_manager_t events = m_libvlc.libvlc_media_player_event_manager(m_player);
        for (int type : new int[] { EVENT_PLAYING, EVENT_STOPPED, EVENT_END_REACHED, EVENT_VOUT }) {
            m_libvlc.libvlc_event_attach(events, type, m_eventCallback, null);
        }
        Canvas canvas = new Canvas();
        canvas.setBackground(Color.BLACK);
        // A Canvas is a heavyweight component with its own native window, which attach hands to
        // the player.
        m_videoSurface = Platform.isMac() ? new MacVideoSurface(canvas) : new VideoSurface(canvas);
    }

    /** Null before init. */
    public VideoSurface getVideoSurface() {
        return m_videoSurface;
    }

    /**
     * Runs on a libVLC thread; any event type other than the four attached ones is ignored.
     */
    private void onEvent(int type) {
        // Copied once, so a concurrent setListener(null) between the check and the call cannot
        // cause a NullPointerException.
        VlcEventListener listener = m_listener;
        if (listener == null) {
            return;
        }
        switch (type) {
            case EVENT_VOUT:
                listener.videoOutput();
                break;
            case EVENT_PLAYING:
                listener.mediaPlayerPlaying();
                break;
            case EVENT_STOPPED:
                listener.mediaPlayerStopped();
                break;
            case EVENT_END_REACHED:
                listener.mediaPlayerEndReached();
                break;
            default:
                break;
        }
    }

    @Override
    public String getVersion() {
        // Works as soon as loading succeeds, even if the later steps of init failed or close has
        // run.
        return m_libvlc != null ? m_libvlc.libvlc_get_version() : null;
    }

    @Override
    public synchronized void enableLogo(String logoFile, boolean enable) {
        // m_player is null before init and after close, so logo calls are ignored then.
        if (m_player == null) {
            return;
        }
        if (enable) {
            // The file is set only when enabling; disabling keeps the last file for the next
            // enable.
            m_libvlc.libvlc_video_set_logo_string(m_player, LOGO_FILE, logoFile);
        }
        m_libvlc.libvlc_video_set_logo_int(m_player, LOGO_ENABLE, enable ? 1 : 0);
    }

    @Override
    public synchronized boolean playMedia(String mrl, String[] mediaOptions) {
        m_mrl = mrl;
        // A null options array is stored as an empty one, so that play and startRecording can
        // iterate and copy it.
        m_mediaOptions = mediaOptions != null ? mediaOptions : new String[0];
        return play(m_mediaOptions);
    }

    /**
     * Shared by playMedia and both recording methods, whose callers hold the lock. A new media is
     * built for every play, so options from a previous play, such as a recording chain, never
     * carry over.
     */
    private boolean play(String[] options) {
        if (m_player == null || m_mrl == null) {
            return false;
        }
        NativeTypes.libvlc_media_t media = m_libvlc.libvlc_media_new_location(m_instance, m_mrl);
        if (media == null) {
            logger.warn("libVLC cannot open " + m_mrl);
            return false;
        }
        for (String option : options) {
            m_libvlc.libvlc_media_add_option(media, option);
        }
        // The new media is set before the old one is released, so the player never holds a
        // released media.
        m_libvlc.libvlc_media_player_set_media(m_player, media);
        if (m_media != null) {
            m_libvlc.libvlc_media_release(m_media);
        }
        m_media = media;
        try {
            // An attach failure is only logged and play still starts.
            m_videoSurface.attach(m_libvlc, m_player);
        } catch (RuntimeException e) {
            logger.warn("Video surface cannot be attached: " + e);
        }
        return m_libvlc.libvlc_media_player_play(m_player) == 0;
    }

    @Override
    public synchronized boolean restart(String mrl, String[] mediaOptions) {
        // stop and playMedia are synchronized too, and the lock is reentrant.
        stop();
        return playMedia(mrl, mediaOptions);
    }

    @Override
    public synchronized void pause(boolean paused) {
        if (m_player != null) {
            m_libvlc.libvlc_media_player_set_pause(m_player, paused ? 1 : 0);
        }
    }

    @Override
    public synchronized void stop() {
        if (m_player != null) {
            m_libvlc.libvlc_media_player_stop(m_player);
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        return m_player != null && m_libvlc.libvlc_media_player_is_playing(m_player) == 1;
    }

    @Override
    public BufferedImage getSnapshot() {
        // Each snapshot goes through its own temp PNG file, read back with ImageIO.
        if (m_player == null) {
            return null;
        }
        File file = null;
        try {
            file = File.createTempFile("vlcsnapshot", ".png");
            // Non-zero means no file was written, for example when there is no video output yet.
            if (m_libvlc.libvlc_video_take_snapshot(m_player, 0, file.getAbsolutePath(), 0, 0) != 0) {
                return null;
            }
            return ImageIO.read(file);
        } catch (IOException e) {
            logger.warn("Snapshot failed: " + e);
            return null;
        } finally {
            if (file != null) {
                // Runs on every path, failure included, so no temp file is left behind.
                file.delete();
            }
        }
    }

    @Override
    public Dimension getVideoDimensions() {
        if (m_player == null) {
            return null;
        }
        IntByReference width = new IntByReference();
        IntByReference height = new IntByReference();
        if (m_libvlc.libvlc_video_get_size(m_player, 0, width, height) != 0) {
            return null;
        }
        return new Dimension(width.getValue(), height.getValue());
    }

    /** Reads libvlc_media_stats_t: picture counts at offsets 24, 32 and 36, input bitrate at 4. */
    @Override
    public synchronized String getMediaStats() {
        if (m_media == null) {
            return "";
        }
        // 64 bytes covers the furthest field read, which ends at byte 40; clearing it leaves
        // unread fields at zero.
        Memory stats = new Memory(64);
        stats.clear();
        // Here zero means failure, the opposite of the other libVLC calls.
        if (m_libvlc.libvlc_media_get_stats(m_media, stats) == 0) {
            return "";
        }
        return String.format("decoded video %d, displayed %d, lost %d, input bitrate %.3f", stats.getInt(24),
                stats.getInt(32), stats.getInt(36), stats.getFloat(4));
    }

    /**
     * Records into the --input-record-path file plus ".mp4", or into filename when init got no
     * record path. The listener is told outside the lock.
     */
    @Override
    public void startRecording(String filename) {
        boolean started;
        synchronized (this) {
            if (m_player == null || m_mrl == null) {
                return;
            }
            // For example, record path C:\rec\clip gives C:/rec/clip.mp4; the forward slashes go
            // into the quoted sout string.
            String target = (m_recordPath != null ? m_recordPath + ".mp4" : filename).replace('\\', '/');
            // The copy leaves m_mediaOptions untouched, so stopRecording can replay the stream
            // without the two added entries.
            String[] options = Arrays.copyOf(m_mediaOptions, m_mediaOptions.length + 2);
            // duplicate sends the stream both to the display and to an mp4 file.
            options[options.length - 2] = ":sout=#duplicate{dst=display,dst=std{access=file,mux=mp4,dst='" + target + "'}}";
            options[options.length - 1] = ":sout-keep";
            // Options belong to the media, so the stream must be stopped and played again with the
            // new media.
            stop();
            started = play(options);
        }
        // started is false when play failed, and then no recordingStarted is sent.
        if (started && m_listener != null) {
            m_listener.recordingStarted();
        }
    }

    /** Restarts the stream without the recording, which completes the file. */
    @Override
    public void stopRecording() {
        synchronized (this) {
            if (m_player == null || m_mrl == null) {
                return;
            }
            stop();
            // Replaying with only the base options drops the sout chain, which ends the file.
            play(m_mediaOptions);
        }
        if (m_listener != null) {
            // Sent even when the replay failed, unlike startRecording, which checks the result.
            m_listener.recordingStopped();
        }
    }

    @Override
    public synchronized void close() {
        // The player and media are released before the instance they were created from. m_libvlc
        // stays loaded, and the other methods do nothing once m_player is null.
        if (m_player != null) {
            m_libvlc.libvlc_media_player_stop(m_player);
            m_libvlc.libvlc_media_player_release(m_player);
            m_player = null;
        }
        if (m_media != null) {
            m_libvlc.libvlc_media_release(m_media);
            m_media = null;
        }
        if (m_instance != null) {
            m_libvlc.libvlc_release(m_instance);
            m_instance = null;
        }
    }
}
