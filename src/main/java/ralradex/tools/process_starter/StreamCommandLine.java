/*
 * Command line of the camera stream application: the stream and snapshot URLs of the camera,
 * the ports of its control server (as ControlCommandLine names them), whether the stream window
 * is shown and the user interface language.
 */
package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.control.ControlCommandLine;
import com.taltalor.romexis.solanna.tools.CommandLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamCommandLine extends CommandLine
{
	public static final String ARGUMENT_STREAM_URLS = "--stream-urls";
	public static final String ARGUMENT_SNAPSHOT_URLS = "--snapshot-urls";
	public static final String ARGUMENT_SHOW_WINDOW = "--show-window";
	public static final String ARGUMENT_LANGUAGE = "--language";

	private final List<String> m_StreamUrls;
	private final List<String> m_SnapshotUrls;
	/** 0 leaves the option out, so the application uses its default. */
	private int m_Port = 0;
	private int m_SelfCheckPort = 0;
	private boolean m_bShowWindow = true;
	private String m_Language;

	public StreamCommandLine(List<String> streamUrls, List<String> snapshotUrls)
	{
		m_StreamUrls = streamUrls;
		m_SnapshotUrls = snapshotUrls;
	}

	public void setPort(int port)
	{
		m_Port = port;
	}

	public void setSelfCheckPort(int port)
	{
		m_SelfCheckPort = port;
	}

	public void setShowWindow(boolean show)
	{
		m_bShowWindow = show;
	}

	public void setLanguage(String language)
	{
		m_Language = language;
	}

	@Override
	public List<String> toCommandLine()
	{
		List<String> result = new ArrayList<>();
		addList(result, ARGUMENT_STREAM_URLS, m_StreamUrls);
		addList(result, ARGUMENT_SNAPSHOT_URLS, m_SnapshotUrls);
		if (m_Port > 0)
			addList(result, ControlCommandLine.ARGUMENT_PORT, Arrays.asList(String.valueOf(m_Port)));
		if (m_SelfCheckPort > 0)
			addList(result, ControlCommandLine.ARGUMENT_SELF_CHECK_PORT, Arrays.asList(String.valueOf(m_SelfCheckPort)));
		addList(result, ARGUMENT_SHOW_WINDOW, Arrays.asList(String.valueOf(m_bShowWindow)));
		if (m_Language != null)
			addList(result, ARGUMENT_LANGUAGE, Arrays.asList(m_Language));
		return result;
	}
}
