/*
 * The options document of a wait for capture data, written by JAXB as
 * pmii_wait_for_capture_data_options: the conditions on which PmiiApi returns, e.g.
 * "capture_completed".
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_wait_for_capture_data_options")
public class WaitForCaptureDataOptions extends Options {
    @XmlElementWrapper(name = "return_conditions")
    @XmlElement(name = "condition")
    public final ArrayList<String> returnConditions = new ArrayList<>();
}
