/*
 * What the streaming client asks of a libVLC player: play, pause, stop and restart a stream,
 * record it, take snapshots, show a logo over it and tell its size and statistics.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public interface VlcJavaApi {
    String getVersion();

    void enableLogo(String logoFile, boolean enable);

    /** Options in the per-media form, e.g. ":network-caching=500". */
    boolean playMedia(String mrl, String[] mediaOptions);

    boolean restart(String mrl, String[] mediaOptions);

    void pause(boolean paused);

    void stop();

    boolean isPlaying();

    BufferedImage getSnapshot();

    Dimension getVideoDimensions();

    String getMediaStats();

    void startRecording(String filename);

    void stopRecording();

    void close();
}
