/*
 * Traits of one intraoral plate image from a plate scanner, bound by JAXB: its template slot,
 * scan job and image ids, orientation, exposure values, plate and the teeth it shows.
 */
package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Proscanner2FrameTraits {
    @XmlElement(name = "slot_number")
    public int slotNumber;

    /** True for a new scan, false for an image preloaded from a study. */
    @XmlElement(name = "new_scan")
    public boolean newScan;

    @XmlElement(name = "job_id")
    public int jobId;

    @XmlElement(name = "image_id")
    public String imageId;

    @XmlElement(name = "date_time_iso")
    public String dateTimeIso;

    @XmlElement(name = "comment")
    public String comment;

    @XmlElement(name = "backside_exposed")
    public boolean backsideExposed;

    @XmlElement(name = "mirror_y_axis")
    public boolean mirrorYaxis;

    @XmlElement(name = "rotation_angle_degree")
    public double rotationAngleDegree;

    @XmlElement(name = "kv")
    public double kv;

    @XmlElement(name = "ma")
    public double ma;

    @XmlElement(name = "exposure_time_ms")
    public int exposureTimeMs;

    @XmlElement(name = "dap")
    public double dap;

    @XmlElement(name = "plate_serial_no")
    public String plateSerialNo;

    @XmlElement(name = "plate_size")
    public String plateSize;

    @XmlElement(name = "tooth_map")
    public String toothMap;

    /** FDI tooth numbers. */
    @XmlElementWrapper(name = "teeth")
    @XmlElement(name = "tooth")
    public final ArrayList<Integer> teeth = new ArrayList<>();
}
