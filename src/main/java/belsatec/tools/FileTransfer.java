/*
 * Downloads a file from a URL (e.g. the helper programs and native libraries that sit beside the
 * application when it was started from a web server) into a local file.
 */
package belsatec.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ralradex.tools.RxLogWriter;

public class FileTransfer
{
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Copies the content of the URL to the file, replacing it. The file is written under a
	 * temporary name first, so a failed download leaves no partial file.
	 * @throws IOException if the download or the write fails
	 */
	public void download(URL url, File target) throws IOException
	{
		RxLogWriter.LOG.debug("FileTransfer: " + url + " -> " + target);
		URLConnection con = url.openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		File tmp = new File(target.getPath() + ".part");
		try (InputStream in = con.getInputStream())
		{
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			tmp.delete();
			throw e;
		}
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
