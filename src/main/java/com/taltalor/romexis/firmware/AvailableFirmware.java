/*
 * Firmware versions of a device: the one it runs and the newest one available for it.
 */
package com.taltalor.romexis.firmware;

public interface AvailableFirmware {
    String currentVersion();

    String availableVersion();
}
