/*
 * Root of result.xml: the tracing program lists there the documents (analyses, superimpositions,
 * VTOs) it saved into the integration folder, with the session pass phrase. Written empty when a
 * session starts.
 */
package renvitec.axceph;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Result", strict = false)
public class AxCephResultXML
{
	@Element(name = "ComID", required = false)
	private String m_ComID;

	@ElementList(name = "Documents", required = false)
	private List<AxDocument> m_Documents = new ArrayList<AxDocument>();

	public String getComID()
	{
		return m_ComID;
	}

	public List<AxDocument> getDocuments()
	{
		return m_Documents;
	}
}
