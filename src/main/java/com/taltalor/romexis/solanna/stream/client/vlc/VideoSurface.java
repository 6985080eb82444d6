/*
 * The AWT component the video is drawn into. attach hands its native window to the player: a
 * window handle on Windows and an X window id elsewhere; MacVideoSurface does it for macOS.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.awt.Component;

public class VideoSurface {
    private final Component m_component;

    public VideoSurface(Component component) {
        m_component = component;
    }

    public Component component() {
        return m_component;
    }

    /** The component must be displayable. */
    public void attach(ILibVlc libvlc, NativeTypes.libvlc_media_player_t mediaPlayer) {
        if (Platform.isWindows()) {
            libvlc.libvlc_media_player_set_hwnd(mediaPlayer, Native.getComponentPointer(m_component));
        } else {
            libvlc.libvlc_media_player_set_xwindow(mediaPlayer, (int) Native.getComponentID(m_component));
        }
    }
}
