/*
 * What the cephalometric tracing program is asked to do when it starts: "run" (just open), or
 * "open" a file of the integration folder (an exported image or an earlier analysis).
 */
package renvitec.axceph;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Action", strict = false)
public class AxAction
{
	@Attribute(name = "type", required = false)
	private String m_Type;

	@Attribute(name = "file", required = false)
	private String m_File;

	public AxAction()
	{
	}

	public AxAction(String type, String file)
	{
		m_Type = type;
		m_File = file;
	}
}
