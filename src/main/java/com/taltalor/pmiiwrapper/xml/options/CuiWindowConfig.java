/*
 * Where the device's capture UI window opens and how large it is, in screen pixels.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;

public class CuiWindowConfig {
    @XmlElement(name = "position")
    public WindowPosition position;

    @XmlElement(name = "size")
    public WindowSize size;
}
