/*
 * Stand-in for a reconstruction parameter of the X-ray unit's reconstruction PC (one named value
 * that comes with a reconstructed dataset). Part of the NorreVia stand-in.
 */
package norrevia;

public class P3DParam
{
	private final String m_Name;
	private final String m_Value;

	public P3DParam(String name, String value)
	{
		m_Name = name;
		m_Value = value;
	}

	public String getName()
	{
		return m_Name;
	}

	public String getValue()
	{
		return m_Value;
	}

	@Override
	public String toString()
	{
		return m_Name + "=" + m_Value;
	}
}
