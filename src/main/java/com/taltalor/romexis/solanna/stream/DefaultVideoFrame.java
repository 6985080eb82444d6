/*
 * The window of the video player: the video in the middle and, when shown, the control panel below.
 * Full screen takes the window's decorations off and maximizes it; otherwise the window follows the
 * size the streaming client reports for the video.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.stream.client.StreamingClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DefaultVideoFrame extends JFrame implements StreamingClient.MediaDimensionsListener {

    private Component m_videoComponent;
    private SimpleControlPanel m_controlPanel;

    /** gc may be null for the default screen. */
    public DefaultVideoFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(Color.BLACK);
        setSize(800, 600);
    }

    public void setVideoComponent(Component component) {
        if (m_videoComponent != null) {
            getContentPane().remove(m_videoComponent);
        }
        m_videoComponent = component;
        getContentPane().add(component, BorderLayout.CENTER);
        getContentPane().revalidate();
    }

    /** Shows the given panel below the video; null removes the panel. */
    public void updateControlPanel(SimpleControlPanel controlPanel) {
        if (m_controlPanel != null) {
            getContentPane().remove(m_controlPanel);
        }
        m_controlPanel = controlPanel;
        if (controlPanel != null) {
            getContentPane().add(controlPanel, BorderLayout.SOUTH);
        }
        getContentPane().revalidate();
        repaint();
    }

    /**
     * Changing the decorations needs a new native window, so the frame is disposed and shown again;
     * the video must be restarted afterwards.
     */
    public void setFullScreen(boolean fullScreen) {
        if (isUndecorated() != fullScreen) {
            boolean visible = isVisible();
            dispose();
            setUndecorated(fullScreen);
            setVisible(visible);
        }
        setExtendedState(fullScreen ? getExtendedState() | Frame.MAXIMIZED_BOTH : Frame.NORMAL);
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    @Override
    public void onMediaDimensions(int width, int height, StreamingClient.ProcessInfo info) {
        SwingUtilities.invokeLater(() -> {
            if (m_videoComponent != null && !isUndecorated() && info.m_displayedWidth > 0 && info.m_displayedHeight > 0) {
                m_videoComponent.setPreferredSize(new Dimension(info.m_displayedWidth, info.m_displayedHeight));
                pack();
            }
        });
    }
}
