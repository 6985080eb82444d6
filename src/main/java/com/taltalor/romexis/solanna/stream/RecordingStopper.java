/*
 * Ends a recording once it has run for the configured clip length, by telling its listener on the
 * event dispatch thread. A clip length of 0 or less means no limit.
 */
package com.taltalor.romexis.solanna.stream;

import javax.swing.Timer;

public class RecordingStopper {

    public interface Listener {
        void timedRecordingStop(int recordedLength);
    }

    private final Listener m_listener;
    private final int m_clipLength;
    private Timer m_timer;

    /** clipLength in seconds. */
    public RecordingStopper(Listener listener, int clipLength) {
        m_listener = listener;
        m_clipLength = clipLength;
    }

    public int getClipLength() {
        return m_clipLength;
    }

    public synchronized void startedRecording() {
        stoppedRecording();
        if (m_clipLength > 0) {
            m_timer = new Timer(m_clipLength * 1000, e -> {
                stoppedRecording();
                m_listener.timedRecordingStop(m_clipLength);
            });
            m_timer.setRepeats(false);
            m_timer.start();
        }
    }

    public synchronized void stoppedRecording() {
        if (m_timer != null) {
            m_timer.stop();
            m_timer = null;
        }
    }
}
