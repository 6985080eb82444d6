/*
 * The manifest of a capture: how many datasets the capture is going to return.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class Manifest {
    @XmlElement(name = "dataset_count")
    public int datasetCount;
}
