/*
 * The kinds of data a dataset carries, by the kind text PmiiApi writes.
 */
package com.taltalor.pmiiwrapper.image;

public enum ImageKind {
    FRAME("frame"),
    VOLUME("volume"),
    BLOB("blob");

    public final String value;

    ImageKind(String value) {
        this.value = value;
    }

    /** Ignores case; unknown text and null give null. */
    public static ImageKind fromValue(String value) {
        for (ImageKind kind : values()) {
            if (kind.value.equalsIgnoreCase(value)) {
                return kind;
            }
        }
        return null;
    }
}
