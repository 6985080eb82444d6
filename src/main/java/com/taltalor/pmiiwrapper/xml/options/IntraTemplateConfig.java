/*
 * The intraoral template the capture UI shows: its name, its rows of slots, and whether rows and
 * columns are swapped (a column-wise layout).
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class IntraTemplateConfig {
    @XmlElement(name = "template_name")
    public String templateName;

    @XmlElement(name = "reverse_row_col")
    public boolean reverseRowCol;

    @XmlElementWrapper(name = "rows")
    @XmlElement(name = "row")
    public ArrayList<TemplateRow> rows = new ArrayList<>();
}
