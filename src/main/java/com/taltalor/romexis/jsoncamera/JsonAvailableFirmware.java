/*
 * The firmware versions read from a camera's JSON form.
 */
package com.taltalor.romexis.jsoncamera;

import com.taltalor.romexis.firmware.AvailableFirmware;

public class JsonAvailableFirmware implements AvailableFirmware {
    /**
     * Both versions are final, so they stay as given at construction.
     */
    private final String m_currentVersion;
    private final String m_availableVersion;

    /**
     * The texts are stored as given, with no check or parsing, so a null or empty version comes
     * back unchanged from the getters.
     */
    public JsonAvailableFirmware(String currentVersion, String availableVersion) {
        m_currentVersion = currentVersion;
        m_availableVersion = availableVersion;
    }

    @Override
    public String currentVersion() {
        return m_currentVersion;
    }

    @Override
    public String availableVersion() {
        return m_availableVersion;
    }
}
