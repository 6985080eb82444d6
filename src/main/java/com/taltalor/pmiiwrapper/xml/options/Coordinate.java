/*
 * A point in space, in millimetres.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;

public class Coordinate {
    @XmlElement(name = "x")
    public double x;

    @XmlElement(name = "y")
    public double y;

    @XmlElement(name = "z")
    public double z;

    /**
     * The no-argument constructor lets JAXB create a Coordinate before it fills x, y and z from
     * their elements; a missing element leaves 0.
     */
    public Coordinate() {
    }

    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
