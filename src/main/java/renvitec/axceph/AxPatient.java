/*
 * The patient of the integration: shown id, name, birth date (yyyymmdd), gender and a remark.
 */
package renvitec.axceph;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Attributes and elements the class does not map are ignored when read, since strict is false.
 */
@Root(name = "Patient", strict = false)
public class AxPatient
{
	@Attribute(name = "id", required = false)
	private String m_Id;

	@Attribute(name = "name", required = false)
	private String m_Name;

	/**
	 * An int holding yyyymmdd, so 7 March 1985 is 19850307; an absent attribute leaves 0.
	 */
	@Attribute(name = "birthDate", required = false)
	private int m_BirthDate;

	@Attribute(name = "gender", required = false)
	private String m_Gender;

	@Attribute(name = "remark", required = false)
	private String m_Remark;

	/**
	 * The XML reader creates the patient through this constructor, then fills the fields from the
	 * attributes.
	 */
	public AxPatient()
	{
	}

	public AxPatient(String id, String name, int birthDate, String gender, String remark)
	{
		m_Id = id;
		m_Name = name;
		m_BirthDate = birthDate;
		m_Gender = gender;
		m_Remark = remark;
	}
}
