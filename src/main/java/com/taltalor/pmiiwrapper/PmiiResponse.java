/*
 * What one PmiiApi call answered: its result code and the results XML (null when the call gave
 * none).
 */
package com.taltalor.pmiiwrapper;

public class PmiiResponse {
    public final PmiiResult resultCode;
    public final String xmlData;

    public PmiiResponse(PmiiResult resultCode, String xmlData) {
        this.resultCode = resultCode;
        this.xmlData = xmlData;
    }

    @Override
    public String toString() {
        return resultCode + (xmlData != null ? ": " + xmlData : "");
    }
}
