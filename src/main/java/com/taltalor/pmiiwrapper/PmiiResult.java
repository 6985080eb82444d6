/*
 * The result codes a PmiiApi call returns, each with its numeric value; fromValue maps a returned
 * number back to its constant.
 */
package com.taltalor.pmiiwrapper;

public enum PmiiResult {
    PMII_OK(0),
    PMII_FAILURE(1),
    PMII_UNSUPPORTED(2),
    PMII_CONCURRENT(3),
    PMII_TIMEOUT(4),
    PMII_CAPTURE_NOT_RUNNING(5),
    PMII_CAPTURE_COMPLETED(6),
    PMII_CAPTURE_BUFFER_CAPACITY(7),
    /** Any number PmiiApi returned that is not listed here. */
    PMII_UNKNOWN(-1);

    public final int value;

    PmiiResult(int value) {
        this.value = value;
    }

    public static PmiiResult fromValue(int value) {
        for (PmiiResult r : values()) {
            if (r.value == value) {
                return r;
            }
        }
        return PMII_UNKNOWN;
    }
}
