/*
 * A person as the client works with it: the Person row together with its typed attributes and its
 * addresses. Attributes are looked up by their type code; the setters change an existing attribute
 * of that type or add a new one. Names are formatted in the display order of global setting 51
 * (1 first name first, otherwise last name first), and the displayed ID follows setting 52.
 */
package solmetra.types;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Iterator;
import java.util.LinkedList;

import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

public class CPerson implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name display order: first name, then last name. Any other value puts the last name first. */
	public static final int NAME_ORDER_FIRST_LAST = 1;

	protected Person m_Person;
	protected LinkedList<PersonAttrib> m_Attributes;
	protected LinkedList<Address> m_Addresses;

	private String m_CloudUserName;
	private String m_CloudPassword;
	private String m_PrivateKey;
	private String m_PublicKey;
	private String m_DDXPrivateKey;
	private String m_DDXPublicKey;

	protected CPerson() {
		m_Person = new Person();
		m_Attributes = new LinkedList<>();
		m_Addresses = new LinkedList<>();
	}

	/**
	 * Null lists are replaced by empty ones, so the attribute and address lookups never fail.
	 */
	public CPerson(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses) {
		m_Person = person;
		m_Attributes = personAttributes != null ? personAttributes : new LinkedList<>();
		m_Addresses = addresses != null ? addresses : new LinkedList<>();
	}

	/**
	 * Copy constructor. The person row and every attribute are copied, so changes to the copy
	 * leave the source unchanged; the addresses are copied as well.
	 */
	public CPerson(CPerson cperson) {
		m_Person = cperson.m_Person != null ? new Person(cperson.m_Person) : null;
		m_Attributes = new LinkedList<>();
		if (cperson.m_Attributes != null) {
			for (PersonAttrib pa : cperson.m_Attributes)
				m_Attributes.add(new PersonAttrib(pa));
		}
		m_Addresses = new LinkedList<>();
		if (cperson.m_Addresses != null) {
			for (Address a : cperson.m_Addresses)
				m_Addresses.add(new Address(a));
		}
		m_CloudUserName = cperson.m_CloudUserName;
		m_CloudPassword = cperson.m_CloudPassword;
		m_PrivateKey = cperson.m_PrivateKey;
		m_PublicKey = cperson.m_PublicKey;
		m_DDXPrivateKey = cperson.m_DDXPrivateKey;
		m_DDXPublicKey = cperson.m_DDXPublicKey;
	}

	public Person getPerson() {
		return m_Person;
	}

	public int getPersonID() {
		return m_Person.getPersonID();
	}

	public String getFirstName() {
		return m_Person.getFirstName();
	}

	public String getLastName() {
		return m_Person.getLastName();
	}

	public String getTitle() {
		return m_Person.getTitle();
	}

	public String getGender() {
		return m_Person.getGender();
	}

	/** Date of birth as yyyymmdd, 0 when unknown. */
	public int getBirthDateAsInt() {
		return m_Person.getDateOfBirth();
	}

	/**
	 * Date of birth in the short date format of the default locale, or an empty string when the
	 * date is unknown or not a valid yyyymmdd value.
	 */
	public String getBirthDate() {
		LocalDate dob = toLocalDate(m_Person.getDateOfBirth());
		if (dob == null)
			return "";
		return dob.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
	}

	/**
	 * Age in full years today, as a decimal string; an empty string when the date of birth is
	 * unknown.
	 */
	public String getAge() {
		LocalDate dob = toLocalDate(m_Person.getDateOfBirth());
		if (dob == null)
			return "";
		return Integer.toString(Math.max(0, Period.between(dob, LocalDate.now()).getYears()));
	}

	/**
	 * The ID shown for this person: pidUsage 0 gives the external ID, 1 the other ID and any other
	 * value the numeric person id. A missing external or other ID gives an empty string.
	 */
	public String getDispID(int pidUsage) {
		String id;
		if (pidUsage == 0)
			id = m_Person.getExternalID();
		else if (pidUsage == 1)
			id = m_Person.getOtherID();
		else
			id = Integer.toString(m_Person.getPersonID());
		return id != null ? id : "";
	}

	/** Name in the given display order, see getName(Person, int). */
	public String getName(int displayOrder) {
		return getName(m_Person, displayOrder);
	}

	/**
	 * Full name for lists and searches: with firstNameFirst "First Second Last", otherwise
	 * "Last First Second". Missing parts are left out.
	 */
	public String getDisplayName(boolean firstNameFirst) {
		String given = join(m_Person.getFirstName(), m_Person.getSecondName());
		if (firstNameFirst)
			return join(given, m_Person.getLastName());
		return join(m_Person.getLastName(), given);
	}

	/**
	 * Formats a person's name: order 1 gives "First Last", any other order "Last First". Missing
	 * parts are left out, so a person without names gives an empty string.
	 */
	public static String getName(Person person, int displayOrder) {
		if (person == null)
			return "";
		if (displayOrder == NAME_ORDER_FIRST_LAST)
			return join(person.getFirstName(), person.getLastName());
		return join(person.getLastName(), person.getFirstName());
	}

	/** Address at the given position of the address list, or null when there is none. */
	public Address getAddress(int index) {
		if (index < 0 || index >= m_Addresses.size())
			return null;
		return m_Addresses.get(index);
	}

	/** First attribute of the given type, or null. */
	public PersonAttrib getAttrib(int attribType) {
		for (PersonAttrib pa : m_Attributes) {
			if (pa != null && pa.getAttribType() == attribType)
				return pa;
		}
		return null;
	}

	/** Integer value of the attribute of the given type, or defaultValue when there is none. */
	public int getAttribInt(int attribType, int defaultValue) {
		PersonAttrib pa = getAttrib(attribType);
		return pa != null ? pa.getIntValue() : defaultValue;
	}

	/** Integer value of the attribute of the given type, or null when there is none. */
	public Integer getAttribInteger(int attribType) {
		PersonAttrib pa = getAttrib(attribType);
		return pa != null ? Integer.valueOf(pa.getIntValue()) : null;
	}

	/** String value of the attribute of the given type, or null when there is none. */
	public String getAttribString(int attribType) {
		PersonAttrib pa = getAttrib(attribType);
		return pa != null ? pa.getStringValue() : null;
	}

	/** Sets the integer value of the attribute of the given type, adding the attribute if needed. */
	public void setAttrib(int attribType, int value) {
		attribForUpdate(attribType).setIntValue(value);
	}

	/** Sets the string value of the attribute of the given type, adding the attribute if needed. */
	public void setAttrib(int attribType, String value) {
		attribForUpdate(attribType).setStringValue(value);
	}

	public void addAttrib(PersonAttrib attrib) {
		if (attrib != null)
			m_Attributes.add(attrib);
	}

	/** Removes every attribute of the given type. */
	public void removeAttrib(int attribType) {
		Iterator<PersonAttrib> it = m_Attributes.iterator();
		while (it.hasNext()) {
			PersonAttrib pa = it.next();
			if (pa == null || pa.getAttribType() == attribType)
				it.remove();
		}
	}

	public String getCloudUserName() {
		return m_CloudUserName;
	}

	/** The cloud password in its stored, encrypted form. */
	public String getCloudPassword() {
		return m_CloudPassword;
	}

	public String getPrivateKey() {
		return m_PrivateKey;
	}

	public String getPublicKey() {
		return m_PublicKey;
	}

	public String getDDXPrivateKey() {
		return m_DDXPrivateKey;
	}

	public String getDDXPublicKey() {
		return m_DDXPublicKey;
	}

	private PersonAttrib attribForUpdate(int attribType) {
		PersonAttrib pa = getAttrib(attribType);
		if (pa == null) {
			pa = new PersonAttrib();
			pa.setAttribType(attribType);
			pa.setPersonID(m_Person.getPersonID());
			pa.setStatus(1);
			m_Attributes.add(pa);
		}
		return pa;
	}

	private static LocalDate toLocalDate(int yyyymmdd) {
		if (yyyymmdd <= 0)
			return null;
		try {
			return LocalDate.of(yyyymmdd / 10000, (yyyymmdd / 100) % 100, yyyymmdd % 100);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String join(String a, String b) {
		a = a != null ? a.trim() : "";
		b = b != null ? b.trim() : "";
		if (a.isEmpty())
			return b;
		if (b.isEmpty())
			return a;
		return a + " " + b;
	}
}
