/*
 * Describes a component that plays a video stream from a URL inside an AWT or Swing UI. It
 * supplies rendered images and offers start, stop, freeze and record operations, plus key and
 * video-clip listener hooks. ProcessInfo holds playback statistics and frame dimensions and is
 * passed to a MediaDimensionsListener. It also maps the original frame width to a resolution label
 * and to an estimated data rate.
 */
package com.taltalor.romexis.solanna.stream.client;

import com.taltalor.romexis.solanna.camera.RenderedImageProvider;
import com.taltalor.romexis.solanna.stream.VideoClipListener;

import java.awt.Component;
import java.awt.event.KeyListener;

/**
 * Interface to a client which can "consume" a video stream (from an URL) in Java UI.
 * 
 */
public interface StreamingClient extends RenderedImageProvider {
    public static final int STREAMING_ERROR_FILE_NOT_FOUND = 1400;
    
    int getNetworkCachingMs();

    void start(String url) throws Exception;

    void start(String url, StreamSettings settings) throws Exception;

    void freeze(boolean on);

    void stop() throws Exception;

    void restart();

    boolean isStarted();

    boolean isPlaying();

    void startRecording(String outFile) throws Exception;

    void stopRecording() throws Exception;

    boolean isRecording();

    void setVideoClipListener(VideoClipListener videoClipListener);

    void setVideoPanelKeyListener(KeyListener keyListener);

    Component getUIComponent();

    void close();

    /**
     * Interface for checking out info on the stream/process
     */
    interface MediaDimensionsListener {
        void onMediaDimensions(int width, int height, ProcessInfo info);
    }

    /**
     * A mutable holder with public fields and no synchronization apart from the two volatile
     * frame-rate fields.
     */
    class ProcessInfo {
        /**
         * The frame-rate fields are volatile, so a write from one thread is seen by readers on
         * other threads. The counters and dimensions below have no such guarantee.
         */
        public volatile double m_targetFps = 0;
        public volatile double m_achievedFps = 0;
        public long m_framesProcessed = 0;
        public long m_framesDrawn = 0;

        public int m_originalWidth = 0;
        public int m_originalHeight = 0;
        public int m_displayedWidth = 0;
        public int m_displayedHeight = 0;

        // Estimated video bitrate.
        public int m_videoBitrate = 0;

        /**
         * Return a string describing the video resolution.
         * @return Text representation of the resolution, or empty string.
         */
        public String getResolutionString() {
            // A width of 0 means no dimensions are known yet, so an empty label is returned.
            if (m_originalWidth == 0) {
                return "";
            }
            // Use high end of scale
            if (m_originalWidth <= 640) {
                // Each tier tests an upper width bound. For example, width 1024 gives "HD 720p",
                // 1920 gives "HD 1080p", and 4096 is above every bound and gives an empty string.
                return "VGA";
            }
            if (m_originalWidth <= 1280) {
                return "HD 720p";
            }
            if (m_originalWidth <= 1920) {
                return "HD 1080p";
            }
            if (m_originalWidth <= 3840) {
                return "UHD 4K";
            }
            return "";
        }

        /**
         * Uses the same width tiers, except that widths up to 640 share the 1280 tier. For
         * example, width 640 gives 500000, 1600 gives 1000000, and widths of 0 or above 3840 give
         * 0.
         */
        public int getEstimatedBytesPerSecond() {
            if (m_originalWidth == 0) {
                return 0;
            }
            // Use high end of scale
            if (m_originalWidth <= 1280) {
                return 500 * 1000;
            }
            if (m_originalWidth <= 1920) {
                return 1000 * 1000;
            }
            if (m_originalWidth <= 3840) {
                return 4000 * 1000;
            }
            return 0;
        }
    }
}
