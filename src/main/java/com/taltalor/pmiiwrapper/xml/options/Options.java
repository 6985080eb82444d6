/*
 * Base of the options documents sent to PmiiApi: a version attribute on the root, and toXml, which
 * writes the document through JAXB. getXml gives the same text for logging, or the error.
 */
package com.taltalor.pmiiwrapper.xml.options;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;

public abstract class Options {
    @XmlAttribute(name = "version")
    public String version;

    public String toXml() throws ObjectToXmlException {
        try {
            Marshaller marshaller = JAXBContext.newInstance(getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            marshaller.marshal(this, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new ObjectToXmlException("Failed to write " + getClass().getSimpleName() + " as XML", e);
        }
    }

    public String getXml() {
        try {
            return toXml();
        } catch (ObjectToXmlException e) {
            return e.getMessage() + ": " + e.getCause();
        }
    }
}
