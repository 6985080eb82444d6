/*
 * A document of the integration: an image, or an analysis, superimposition or VTO with its files.
 */
package renvitec.axceph;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Document", strict = false)
public class AxDocument
{
	@Attribute(name = "id", required = false)
	private String m_Id;

	@Attribute(name = "type", required = false)
	private String m_DocType;

	/**
	 * A document built in code starts with an empty list.
	 */
	@ElementList(name = "Files", required = false)
	private List<AxFile> m_Files = new ArrayList<AxFile>();

	public String getId() { return m_Id; }
	public void setId(String id) { m_Id = id; }
	public String getDocType() { return m_DocType; }
	public void setDocType(String docType) { m_DocType = docType; }

	public void addFile(AxFile file)
	{
		m_Files.add(file);
	}

	/**
	 * Returns the list itself, so changes made through it change the document.
	 */
	public List<AxFile> getFiles()
	{
		return m_Files;
	}

	public boolean hasFiles()
	{
		return !m_Files.isEmpty();
	}
}
