/*
 * Patient sizes a device reports in the image metadata, by the text PmiiApi writes.
 */
package com.taltalor.pmiiwrapper.image;

public enum PatientSize {
    CHILD("child"),
    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large");

    public final String value;

    PatientSize(String value) {
        this.value = value;
    }

    /** Ignores case; unknown text and null give null. */
    public static PatientSize fromValue(String value) {
        for (PatientSize size : values()) {
            if (size.value.equalsIgnoreCase(value)) {
                return size;
            }
        }
        return null;
    }
}
