/*
 * One jaw motion frameset: its index and time, the tracking status, the pose of each jaw's tracking
 * piece (a 4x4 matrix as 16 comma separated numbers, with its reprojection error) and which buffer
 * item holds each camera frame.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class JawMotionFrameset {

    public enum Status {
        SUCCESS, ERROR_MARKERS_NOT_FOUND, ERROR_CALIBRATIONS_MISSING, ERROR_POSE_NOT_SOLVED,
        ERROR_INITIALIZATION_FAILED, ERROR_UNKNOWN
    }

    public static class Tracking {
        @XmlElement(name = "reprojection_error")
        public double reprojectionError;

        @XmlElement(name = "transformation_4x4")
        public String transformation4x4;
    }

    public static class FrameRef {
        @XmlElement(name = "item_index")
        public int itemIndex;

        /** Image format of the frame data, e.g. "png". */
        @XmlElement(name = "format")
        public String format;
    }

    @XmlElement(name = "frameset_index")
    public int framesetIndex;

    @XmlElement(name = "timestamp_ms")
    public long timestampMs;

    @XmlElement(name = "status")
    public String statusText;

    @XmlElement(name = "tracking_lower")
    public Tracking trackingLower;

    @XmlElement(name = "tracking_upper")
    public Tracking trackingUpper;

    @XmlElement(name = "frame_lower")
    public FrameRef frameLower;

    @XmlElement(name = "frame_upper")
    public FrameRef frameUpper;

    /** Null when no status came; text that names no known status gives ERROR_UNKNOWN. */
    public Status getStatus() {
        if (statusText == null || statusText.isEmpty()) {
            return null;
        }
        for (Status status : Status.values()) {
            if (status.name().equalsIgnoreCase(statusText)) {
                return status;
            }
        }
        return Status.ERROR_UNKNOWN;
    }
}
