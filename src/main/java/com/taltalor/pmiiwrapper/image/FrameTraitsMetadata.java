/*
 * Capture metadata shared by the frames of a dataset, bound by JAXB: the patient the capture was
 * made for and the scanner that made it.
 */
package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

public class FrameTraitsMetadata {
    @XmlElement(name = "patient_id")
    public String patientId;

    @XmlElement(name = "scanner_name")
    public String scannerName;

    @XmlElement(name = "scanner_serial_no")
    public String scannerSerialNo;
}
