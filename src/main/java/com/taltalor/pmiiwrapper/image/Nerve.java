/*
 * A mandibular nerve canal the device traced in a volume, bound by JAXB: its side, diameter and
 * path points in millimetres.
 */
package com.taltalor.pmiiwrapper.image;

import com.taltalor.pmiiwrapper.xml.options.Coordinate;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Nerve {
    /** "left" or "right". */
    @XmlElement(name = "side")
    public String side;

    @XmlElement(name = "diameter_mm")
    public double diameterMm;

    @XmlElementWrapper(name = "points")
    @XmlElement(name = "point")
    public ArrayList<Coordinate> points;
}
