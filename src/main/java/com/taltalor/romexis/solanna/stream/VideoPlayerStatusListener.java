/*
 * Told when the video player's freeze, recording or display state changes.
 */
package com.taltalor.romexis.solanna.stream;

public interface VideoPlayerStatusListener {
    void onFreeze(boolean frozen);

    /** DefaultVideoPlayer.RECORDING_ON (no limit), RECORDING_OFF, or the clip length in seconds. */
    void onRecording(int status);

    /** The 1-based number of the monitor now showing the video. */
    void onSwitchDisplay(int monitor);
}
