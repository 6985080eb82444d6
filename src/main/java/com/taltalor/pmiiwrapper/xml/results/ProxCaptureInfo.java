/*
 * Holds connection details and exposures for a capture session, bound by JAXB from a
 * prox_capture_info element.
 */
package com.taltalor.pmiiwrapper.xml.results;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "prox_capture_info")
public class ProxCaptureInfo {
	@XmlElement(name = "xray_unit_serial_no")
	public String xrayUnitSerialNo;

	@XmlElement(name = "connector_box_serial_no")
	public String connectorBoxSerialNo;

	@XmlElement(name = "connection_status")
	public String connectionStatus;

	@XmlElement(name = "reserver_id")
	public String reserverId;

	/**
	 * The field is final and created empty, so holders of an instance can add to the list but not
	 * replace it.
	 */
	@XmlElementWrapper(name = "exposures")
	@XmlElement(name = "exposure")
	public final ArrayList<Exposure> exposures = new ArrayList<>();
}
