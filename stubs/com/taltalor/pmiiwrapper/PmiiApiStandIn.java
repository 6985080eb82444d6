/*
 * Stand-in for the native PmiiApi library (the capture device interface), used by
 * PmiiControllerJna when that library is not installed. It answers like a PmiiApi with no device
 * attached: initialization succeeds and lists no adapters, a capture cannot start, and stop and
 * exit succeed.
 */
package com.taltalor.pmiiwrapper;

import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;

class PmiiApiStandIn implements PmiiControllerJna.PmiiApi {
    private static final String INITIALIZE_RESULTS = "<pmii_initialize_results version=\"1.7.0\">"
            + "<interface_version>1.7.0</interface_version><adapters/></pmii_initialize_results>";

    /** Kept referenced until the next call, as the library keeps its results string. */
    private Memory lastResults;

    @Override
    public int PMII_get_interface_version(IntByReference major, IntByReference minor) {
        major.setValue(1);
        minor.setValue(7);
        return PmiiResult.PMII_OK.value;
    }

    @Override
    public synchronized int PMII_initialize(String optionsXml, PointerByReference resultsXml) {
        lastResults = new Memory(INITIALIZE_RESULTS.getBytes(StandardCharsets.UTF_8).length + 1);
        lastResults.setString(0, INITIALIZE_RESULTS, "UTF-8");
        resultsXml.setValue(lastResults);
        return PmiiResult.PMII_OK.value;
    }

    @Override
    public int PMII_start_capture(String optionsXml, PointerByReference resultsXml) {
        return PmiiResult.PMII_UNSUPPORTED.value;
    }

    @Override
    public int PMII_start_capture_with_data(String optionsXml, PmiiBufferItem items, int itemCount,
            PointerByReference resultsXml) {
        return PmiiResult.PMII_UNSUPPORTED.value;
    }

    @Override
    public int PMII_wait_for_capture_data(String optionsXml, PmiiBufferItem items, IntByReference itemCount,
            PointerByReference resultsXml) {
        itemCount.setValue(0);
        return PmiiResult.PMII_CAPTURE_NOT_RUNNING.value;
    }

    @Override
    public int PMII_stop_capture(String optionsXml, PointerByReference resultsXml) {
        return PmiiResult.PMII_OK.value;
    }

    @Override
    public int PMII_exit(String optionsXml, PointerByReference resultsXml) {
        return PmiiResult.PMII_OK.value;
    }
}
