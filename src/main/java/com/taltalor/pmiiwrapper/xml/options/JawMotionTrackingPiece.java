/*
 * A tracking piece attached to one jaw for jaw motion tracking: its model name and the centres of
 * its marker spheres.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class JawMotionTrackingPiece {
    @XmlElement(name = "model")
    public String model;

    @XmlElementWrapper(name = "spheres")
    @XmlElement(name = "sphere")
    public ArrayList<Sphere> spheres;
}
