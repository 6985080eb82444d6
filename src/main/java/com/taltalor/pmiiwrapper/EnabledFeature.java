/*
 * Capture features a caller can enable for a capture session, each with the value PmiiApi reads
 * from the start capture options.
 */
package com.taltalor.pmiiwrapper;

public enum EnabledFeature {
    FEATURE_FRAME("frame"),
    FEATURE_2D_VIEW("2d_view"),
    FEATURE_VOLUME("volume"),
    FEATURE_VOLUME_STITCHED("volume_stitched"),
    FEATURE_PANORAMIC("panoramic"),
    FEATURE_PROFACE("proface"),
    FEATURE_INTRAORAL("intraoral"),
    FEATURE_INTRAORAL_WITH_EXPOSURE_VALUES("intraoral_with_exposure_values"),
    FEATURE_JAW_MOTION("jawmotion");

    private final String xmlValue;

    EnabledFeature(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }
}
