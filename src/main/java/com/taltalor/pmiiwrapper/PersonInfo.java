/*
 * Holds one person's details read from or written to XML through JAXB, with each field mapped to
 * an element name that differs from the Java name. The birth date is a nested year, month and day
 * element group.
 */
package com.taltalor.pmiiwrapper;

import javax.xml.bind.annotation.XmlElement;

public class PersonInfo {

    @XmlElement(name = "first_name") public String firstName;
    @XmlElement(name = "family_name") public String familyName;
    /**
     * The Java name databaseId is bound to the patient_id element, not to person_id.
     */
    @XmlElement(name = "patient_id") public String databaseId;
    @XmlElement(name = "person_id") public String personId;
    @XmlElement(name = "birth_day") public PmiiDate dateOfBirth;
    @XmlElement(name = "formatted_birth_day") public String formattedBirthDay;
    @XmlElement(name = "plan_id") public String planId;
    /**
     * A primitive boolean, so an absent element leaves it false.
     */
    @XmlElement(name = "has_admin_permissions") public boolean hasAdminPermissions;

    public static final class PmiiDate {
        @XmlElement(name = "year") public int year;
        @XmlElement(name = "month") public int month;
        @XmlElement(name = "day") public int day;
    }
}
