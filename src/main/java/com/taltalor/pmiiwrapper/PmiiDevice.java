/*
 * Lists the PMII device types and maps each to the lowercase string PMII uses for it.
 */
package com.taltalor.pmiiwrapper;

/**
 * Compatible PMII supported devices
 */
public enum PmiiDevice {
    VISO("viso"),
    PROSCANNER2("proscanner2"),
    PROX("prox");

    /**
     * This field holds the lowercase PMII string; the inherited name() method still returns the
     * constant name, such as "PROX".
     */
    public final String name;

    PmiiDevice(String val) {
        this.name = val;
    }

    /**
     * Matching is exact and case-sensitive: "prox" gives PROX, while "PROX", unknown strings and
     * null give null.
     */
    public static PmiiDevice getFromName(String name) {
        for(PmiiDevice p : PmiiDevice.values()) {
            if(p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }
}
