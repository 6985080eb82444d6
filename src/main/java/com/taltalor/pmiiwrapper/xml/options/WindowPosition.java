/*
 * Screen position of a window's top left corner, in pixels.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;

public class WindowPosition {
    @XmlElement(name = "x")
    public int x;

    @XmlElement(name = "y")
    public int y;

    public WindowPosition() {
    }

    public WindowPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
