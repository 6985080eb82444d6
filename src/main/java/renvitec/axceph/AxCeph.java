/*
 * The tracing program's part of the integration: the action to take on start and the documents
 * exported for it. Documents are added from several export threads at once.
 */
package renvitec.axceph;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "AxCeph", strict = false)
public class AxCeph
{
	@Element(name = "Action", required = false)
	private AxAction m_Action;

	@ElementList(name = "Documents", required = false)
	private List<AxDocument> m_Documents = new ArrayList<AxDocument>();

	public void setAction(AxAction action)
	{
		m_Action = action;
	}

	public synchronized void addDocument(AxDocument document)
	{
		m_Documents.add(document);
	}

	/** A copy of the documents, safe to walk while threads add more. */
	public synchronized List<AxDocument> getDocuments()
	{
		return new ArrayList<AxDocument>(m_Documents);
	}
}
