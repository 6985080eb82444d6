/*
 * The control bar under the video: choice of stream and snapshot URL, and buttons for stopping the
 * stream, taking a photo, freezing and recording. Every action is passed to the Listener.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.StreamSource;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class SimpleControlPanel extends JPanel {

    public interface Listener {
        void buttonStartStreaming(String streamUrl);

        void buttonStopStreaming();

        void buttonTakePhoto(String snapshotUrl);

        void buttonFreeze();

        void buttonStartRecording();

        void buttonStopRecording();

        void selectedSnapshotUrlChanged(String snapshotUrl);
    }

    private final Listener m_listener;
    private final JComboBox<String> m_streamUrls = new JComboBox<>();
    private final JComboBox<String> m_snapshotUrls = new JComboBox<>();
    private final JToggleButton m_recordButton = new JToggleButton("Record");
    /** Set while the URL lists are refilled, so that no selection event reaches the listener. */
    private boolean m_updating;

    public SimpleControlPanel(Listener listener) {
        super(new FlowLayout(FlowLayout.LEFT));
        m_listener = listener;
    }

    /** Lays out the controls and connects them to the listener. */
    public void init() {
        JButton stopButton = new JButton("Stop");
        JButton photoButton = new JButton("Photo");
        JButton freezeButton = new JButton("Freeze");

        m_streamUrls.addActionListener(e -> {
            if (!m_updating && m_streamUrls.getSelectedItem() != null) {
                m_listener.buttonStartStreaming((String) m_streamUrls.getSelectedItem());
            }
        });
        m_snapshotUrls.addActionListener(e -> {
            if (!m_updating) {
                m_listener.selectedSnapshotUrlChanged((String) m_snapshotUrls.getSelectedItem());
            }
        });
        stopButton.addActionListener(e -> m_listener.buttonStopStreaming());
        photoButton.addActionListener(e -> m_listener.buttonTakePhoto((String) m_snapshotUrls.getSelectedItem()));
        freezeButton.addActionListener(e -> m_listener.buttonFreeze());
        m_recordButton.addActionListener(e -> {
            if (m_recordButton.isSelected()) {
                m_listener.buttonStartRecording();
            } else {
                m_listener.buttonStopRecording();
            }
        });

        add(m_streamUrls);
        add(stopButton);
        add(freezeButton);
        add(m_snapshotUrls);
        add(photoButton);
        add(m_recordButton);
    }

    /** Fills the URL choices from the source; the first stream URL is the selected one. */
    public void setStreamSource(StreamSource streamSource) {
        m_updating = true;
        try {
            fill(m_streamUrls, streamSource.getStreamUrls());
            fill(m_snapshotUrls, streamSource.getSnapshotUrls());
        } finally {
            m_updating = false;
        }
    }

    /** Switches recording on or off as the record button would, when not already so. */
    public void setRecording(boolean recording) {
        if (m_recordButton.isSelected() != recording) {
            m_recordButton.setSelected(recording);
            if (recording) {
                m_listener.buttonStartRecording();
            } else {
                m_listener.buttonStopRecording();
            }
        }
    }

    private static void fill(JComboBox<String> box, List<String> urls) {
        box.removeAllItems();
        if (urls != null) {
            urls.forEach(box::addItem);
        }
        box.setVisible(box.getItemCount() > 1);
    }
}
