/*
 * Holds metadata for one captured image, bound by JAXB from XML, with each public field mapped to
 * the element named in its annotation. Numeric fields missing from the XML keep the Java default
 * of zero. String, list and object fields stay null.
 */
package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class PmiiMetadata {
    @XmlElement(name = "main_name")
    public String mainName;
    
    @XmlElement(name = "target_name")
    public String targetName;
    
    @XmlElement(name = "device_name")
    public String deviceName;
    
    @XmlElement(name = "device_model")
    public String deviceModel;
    
    /**
     * Entries sit inside a wrapper element, each as an item child. If the wrapper is absent the
     * list stays null rather than empty.
     */
    @XmlElementWrapper(name = "xray_sw_versions")
    @XmlElement(name = "item")
    public ArrayList<String> xraySwVersions;
    
    @XmlElement(name = "xray_serial_no")
    public String xraySerialNo;
    
    @XmlElement(name = "sensor_serial_no")
    public String sensorSerialNo;
    
    @XmlElementWrapper(name = "sensor_sw_versions")
    @XmlElement(name = "item")
    public ArrayList<String> sensorSwVersions;
    
    @XmlElement(name = "kv")
    public double kv;
    
    @XmlElement(name = "ma")
    public double ma;
    
    @XmlElement(name = "uid")
    public int uid ;
    
    @XmlElement(name = "magnification")
    public double magnification;
    
    @XmlElement(name = "dap")
    public double dap;
    
    @XmlElement(name = "ctdi")
    public double ctdi;
    
    @XmlElement(name = "exposure_time_ms")
    public int exposureTimeMs;
    
    @XmlElement(name = "dataset_id")
    public String datasetId;
    
    @XmlElement(name = "patient_size")
    public String patientSize;
    
    @XmlElement(name = "reconstruction_config")
    public ReconstructionConfig reconstructionConfig;
    
    @XmlElementWrapper(name = "nerves")
    @XmlElement(name = "nerve")
    public ArrayList<Nerve> nerves;
    
    @XmlElement(name = "volume_center_x_mm")
    public double volumeCenterXMm;
    
    @XmlElement(name = "volume_center_y_mm")
    public double volumeCenterYMm;
    
    @XmlElement(name = "volume_z_position_mm")
    public double volumeZPositionMm;

    @XmlElement(name = "volume_size_diameter_mm")
    public int volumeSizeDiameterMm;

    @XmlElement(name = "volume_size_height_mm")
    public int volumeSizeHeightMm;
    
    @XmlElement(name = "tube_assembly_angle_deg")
    public double tubeAssemblyAngleDeg;

    @XmlElement(name = "scan_angle_deg")
    public double scanAngleDeg;
    
    /**
     * Converts the raw patientSize string through PatientSize.fromValue on every call. The field
     * itself keeps the text exactly as read from the XML.
     */
    public PatientSize getPatientSize(){
        return PatientSize.fromValue(patientSize);
    }    
}
