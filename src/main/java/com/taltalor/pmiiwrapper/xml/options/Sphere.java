/*
 * One marker sphere of a tracking piece: its id in the piece model and its centre.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;

public class Sphere {
    @XmlElement(name = "id")
    public String id;

    @XmlElement(name = "center")
    public Coordinate center;

    public Sphere() {
    }

    public Sphere(String id, Coordinate center) {
        this.id = id;
        this.center = center;
    }
}
