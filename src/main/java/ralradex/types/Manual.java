/*
 * The user manual configured on the server for one language: where the document lies on the
 * server (base path and file name), the desktop program that shows it with its argument
 * template, and the document anchor (doc id) for each help code of the user interface.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.HashMap;

public class Manual implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_ServerBasePath;
	private final String m_DocFilename;
	private final String m_AppPath;
	private final String m_AppArgs;
	/** Help code of a dialog or panel to the doc id of its place in the document. */
	private final HashMap<Integer, String> m_DocIds;

	public Manual(String serverBasePath, String docFilename, String appPath, String appArgs,
			HashMap<Integer, String> docIds)
	{
		m_ServerBasePath = serverBasePath;
		m_DocFilename = docFilename;
		m_AppPath = appPath;
		m_AppArgs = appArgs;
		m_DocIds = docIds == null ? new HashMap<Integer, String>() : docIds;
	}

	/** Server folder of the document, ending with a separator. */
	public String getServerBasePath()
	{
		return m_ServerBasePath;
	}

	public String getDocFilename()
	{
		return m_DocFilename;
	}

	/** The program that opens the document. */
	public String getAppPath()
	{
		return m_AppPath;
	}

	/** Space separated program arguments; the doc id is appended to the last one. */
	public String getAppArgs()
	{
		return m_AppArgs;
	}

	/** Doc id of the help code, or null when none is configured for it. */
	public String getDocId(int helpCode)
	{
		return m_DocIds.get(helpCode);
	}
}
