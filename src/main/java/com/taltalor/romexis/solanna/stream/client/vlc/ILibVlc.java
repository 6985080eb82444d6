/*
 * JNA bindings of the libVLC (3.x) C functions the streaming client uses. Loaded only when a
 * player is set up, by VlcLibrary.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA finds each C function by the Java method name, so names and parameter order must match the C
 * symbols exactly. The NativeTypes classes stand for the C handle pointers.
 */
public interface ILibVlc extends Library {

    /** libvlc_callback_t: the event (its first int is the event type) and the user data. */
    interface libvlc_callback_t extends Callback {
        /**
         * VlcLibrary reads only the first int of event, the event type, and passes null as
         * userData.
         */
        void callback(Pointer event, Pointer userData);
    }

    String libvlc_get_version();

    NativeTypes.libvlc_instance_t libvlc_new(int argc, String[] argv);

    void libvlc_release(NativeTypes.libvlc_instance_t instance);

    NativeTypes.libvlc_media_t libvlc_media_new_location(NativeTypes.libvlc_instance_t instance, String mrl);

    void libvlc_media_add_option(NativeTypes.libvlc_media_t media, String option);

    /** Fills a libvlc_media_stats_t; non-zero on success. */
    int libvlc_media_get_stats(NativeTypes.libvlc_media_t media, Pointer stats);

    void libvlc_media_release(NativeTypes.libvlc_media_t media);

    NativeTypes.libvlc_media_player_t libvlc_media_player_new(NativeTypes.libvlc_instance_t instance);

    void libvlc_media_player_release(NativeTypes.libvlc_media_player_t player);

    void libvlc_media_player_set_media(NativeTypes.libvlc_media_player_t player, NativeTypes.libvlc_media_t media);

    /**
     * Answers 0 on success; VlcLibrary treats any other value as failure.
     */
    int libvlc_media_player_play(NativeTypes.libvlc_media_player_t player);

    /**
     * A non-zero pause pauses the player and 0 resumes it.
     */
    void libvlc_media_player_set_pause(NativeTypes.libvlc_media_player_t player, int pause);

    void libvlc_media_player_stop(NativeTypes.libvlc_media_player_t player);

    /**
     * Answers 1 while playing, which is the only value isPlaying counts as playing.
     */
    int libvlc_media_player_is_playing(NativeTypes.libvlc_media_player_t player);

    void libvlc_media_player_set_hwnd(NativeTypes.libvlc_media_player_t player, Pointer hwnd);

    /**
     * Takes an X window id; VideoSurface narrows the component ID to int for it.
     */
    void libvlc_media_player_set_xwindow(NativeTypes.libvlc_media_player_t player, int drawable);

    /**
     * The macOS drawable, passed as a long.
     */
    void libvlc_media_player_set_nsobject(NativeTypes.libvlc_media_player_t player, long drawable);

    NativeTypes.libvlc_event_manager_t libvlc_media_player_event_manager(NativeTypes.libvlc_media_player_t player);

    /**
     * userData is handed back to each callback call; 0 means the callback was attached.
     */
    int libvlc_event_attach(NativeTypes.libvlc_event_manager_t manager, int eventType, libvlc_callback_t callback,
            Pointer userData);

    /**
     * num picks the video output, and width and height of 0 keep the video's own size; 0 means the
     * file was written.
     */
    int libvlc_video_take_snapshot(NativeTypes.libvlc_media_player_t player, int num, String filePath, int width,
            int height);

    /**
     * Answers 0 and fills width and height when the output num has a size.
     */
    int libvlc_video_get_size(NativeTypes.libvlc_media_player_t player, int num, IntByReference width,
            IntByReference height);

    /**
     * option is a libvlc_video_logo_option_t value such as LOGO_ENABLE.
     */
    void libvlc_video_set_logo_int(NativeTypes.libvlc_media_player_t player, int option, int value);

    void libvlc_video_set_logo_string(NativeTypes.libvlc_media_player_t player, int option, String value);
}
