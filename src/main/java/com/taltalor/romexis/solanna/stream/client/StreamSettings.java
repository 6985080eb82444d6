/*
 * How the video is shown, read from system properties when created: the largest video size in
 * pixels and whether the window goes without decorations (full screen).
 */
package com.taltalor.romexis.solanna.stream.client;

import com.taltalor.romexis.solanna.tools.SystemProperty;

public class StreamSettings {
    public static final String PROPERTY_MAX_WIDTH = "solanna.video.maxwidth";
    public static final String PROPERTY_MAX_HEIGHT = "solanna.video.maxheight";
    public static final String PROPERTY_UNDECORATED = "solanna.undecorated";

    public int videoMaxWidth = SystemProperty.getInt(PROPERTY_MAX_WIDTH, 1920);
    public int videoMaxHeight = SystemProperty.getInt(PROPERTY_MAX_HEIGHT, 1080);
    public boolean undecorated = SystemProperty.getBoolean(PROPERTY_UNDECORATED, false);
}
