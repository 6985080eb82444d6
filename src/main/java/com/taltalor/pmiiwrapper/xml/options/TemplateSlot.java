/*
 * One slot of an intraoral template: its exposure order number, whether it is hidden, the image
 * rotation, its alignment in the row ("left", "middle", "right" / "top", "middle", "bottom") and
 * the FDI teeth it shows.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class TemplateSlot {
    @XmlElement(name = "slot_number")
    public int slotNumber;

    @XmlElement(name = "hidden")
    public boolean hidden;

    @XmlElement(name = "rotation_deg")
    public double rotationDeg;

    @XmlElement(name = "vertical_alignment")
    public String verticalAlignment;

    @XmlElement(name = "horizontal_alignment")
    public String horizontalAlignment;

    @XmlElementWrapper(name = "tooth_positions")
    @XmlElement(name = "tooth")
    public ArrayList<Integer> toothPositions = new ArrayList<>();
}
