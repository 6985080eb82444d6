/*
 * Holds one exposure record bound by JAXB: a timestamp kept as raw text and four numbers that stay
 * zero when absent.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class Exposure {
	@XmlElement(name = "timestamp")
	public String timestamp;

	@XmlElement(name = "kv")
	public double kv;

	@XmlElement(name = "ma")
	public double ma;

	@XmlElement(name = "exp_time_ms")
	public double expTimeMs;

	@XmlElement(name = "dap")
	public double dap;
}
