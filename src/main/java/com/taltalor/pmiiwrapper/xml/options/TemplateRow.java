/*
 * One row of an intraoral template, its slots from left to right.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class TemplateRow {
    @XmlElement(name = "slot")
    public ArrayList<TemplateSlot> slots = new ArrayList<>();
}
