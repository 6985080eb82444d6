/*
 * The text of a legal notice file (licence terms, third-party notices) shipped as a resource in
 * the application's jar.
 */
package belsatec.tools;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ralradex.tools.RxLogWriter;

public class LegalNotices
{
	private final String m_Text;

	private LegalNotices(String text)
	{
		m_Text = text;
	}

	/**
	 * Reads the resource (e.g. "META-INF/3RD_PARTY_NOTICES.txt") as UTF-8 text.
	 * @return the notices; when the resource is missing, a text saying so
	 */
	public static LegalNotices fromLocalJarFile(String resource)
	{
		ClassLoader cl = LegalNotices.class.getClassLoader();
		try (InputStream in = cl.getResourceAsStream(resource))
		{
			if (in != null)
				return new LegalNotices(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("LegalNotices: cannot read " + resource, e);
		}
		return new LegalNotices("Notices not available: " + resource);
	}

	@Override
	public String toString()
	{
		return m_Text;
	}
}
