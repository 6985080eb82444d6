/*
 * Swing panel holding a video surface, which fills it.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

/**
 * Puts the surface's component in the centre of a border layout so it takes the whole panel, and
 * keeps the surface for getVideoSurface.
 */
public class VlcVideoPanel extends JPanel {
    private final VideoSurface m_videoSurface;

    public VlcVideoPanel(VideoSurface videoSurface) {
        super(new BorderLayout());
        m_videoSurface = videoSurface;
        // Black shows wherever the video component leaves the panel unpainted.
        setBackground(Color.BLACK);
        add(videoSurface.component(), BorderLayout.CENTER);
    }

    public VideoSurface getVideoSurface() {
        return m_videoSurface;
    }
}
