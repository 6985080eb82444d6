/*
 * The opaque libVLC handle types, so that JNA keeps instance, player, media and event manager
 * pointers apart.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.PointerType;

public class NativeTypes {
    public static class libvlc_instance_t extends PointerType {
    }

    public static class libvlc_media_player_t extends PointerType {
    }

    public static class libvlc_media_t extends PointerType {
    }

    public static class libvlc_event_manager_t extends PointerType {
    }
}
