/*
 * Player controls for freezing, photos, stream choice, recording, latency, sound, full screen,
 * zoom and closing.
 */
package com.taltalor.romexis.solanna.stream;

/**
 * Controls for a video player.
 * 
 */
public interface VideoPlayer {
    void freezeToggle();
    void askPhoto();
    void selectStreamUrl(int index);
    void toggleRecording();
    void toggleLowLatencyMode();
    void toggleSound();
    void toggleFullScreen();
    void zoomInOut(boolean in);
    void close();
    boolean closeWithPrompt();
}
