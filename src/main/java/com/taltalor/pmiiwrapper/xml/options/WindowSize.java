/*
 * Size of a window, in pixels.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.awt.Dimension;

import javax.xml.bind.annotation.XmlElement;

public class WindowSize {
    @XmlElement(name = "width")
    public int width;

    @XmlElement(name = "height")
    public int height;

    /**
     * The no-argument constructor lets JAXB create the object before it sets width and height from
     * their elements.
     */
    public WindowSize() {
    }

    public WindowSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the two fields of an AWT Dimension, so a 1024 by 768 Dimension gives width 1024 and
     * height 768.
     */
    public WindowSize(Dimension size) {
        this(size.width, size.height);
    }
}
