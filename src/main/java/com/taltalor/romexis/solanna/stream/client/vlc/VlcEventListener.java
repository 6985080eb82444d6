/*
 * Receives the player events VlcLibrary passes on. The media player events arrive on a libVLC
 * thread, which must not call back into libVLC; the recording events come from the thread that
 * started or stopped the recording.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

public abstract class VlcEventListener {
    /** A video output has been created, so the video size can be asked for. */
    protected abstract void videoOutput();

    protected abstract void mediaPlayerPlaying();

    protected abstract void mediaPlayerStopped();

    protected abstract void mediaPlayerEndReached();

    protected abstract void recordingStarted();

    /** The recording file is complete. */
    protected abstract void recordingStopped();
}
