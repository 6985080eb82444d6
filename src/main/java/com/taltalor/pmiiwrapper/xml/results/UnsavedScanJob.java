/*
 * A scan job a plate scanner still holds unsaved: whose images they are, when they were scanned
 * (ISO date and time) and how many there are.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class UnsavedScanJob {
    @XmlElement(name = "patient_database_id")
    public String patientDatabaseId;

    @XmlElement(name = "capture_time")
    public String captureTime;

    @XmlElement(name = "image_count")
    public int imageCount;
}
