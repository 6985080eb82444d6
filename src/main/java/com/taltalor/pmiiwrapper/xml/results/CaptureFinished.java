/*
 * The finished element of a wait for capture data: why the capture ended, as text and result code.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class CaptureFinished {
    @XmlElement(name = "message")
    public String message;

    @XmlElement(name = "result_code")
    public int resultCode;

    @XmlElement(name = "result_code_name")
    public String resultCodeName;
}
