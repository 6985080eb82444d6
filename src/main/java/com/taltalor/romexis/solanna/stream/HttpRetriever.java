/*
 * Downloads a URL to a file on a new thread for each retrieve call, and can send an HTTP DELETE
 * for the same URL afterwards. retrieve copies the current filename and delete flags into the
 * thread, so the setters affect only later retrievals; the listener is read when the thread
 * finishes. The thread may replace the local file name with one from the server's
 * Content-Disposition header or the URL path, keeping the caller's directory. Every attempt ends
 * by reporting the response code, message and final filename to the listener.
 */
package com.taltalor.romexis.solanna.stream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpRetriever {
	private static final Logger logger = LogManager.getLogger(HttpRetriever.class);

	protected boolean m_forceLocalFilename = false;
	protected boolean m_deleteAfterwards = false;
	protected Listener m_listener = null;

	public void setForceLocalFilename (boolean force) {
		m_forceLocalFilename = force;
	}
	
	public void setListener (Listener listener) {
		m_listener = listener;
	}
	
	public void setDeleteAfterwards (boolean deleteAfterwards) {
		m_deleteAfterwards = deleteAfterwards;
	}
	
	/**
	 * An inner class, so it reads m_listener from its enclosing retriever; its own flag fields
	 * shadow the retriever's and hold the values copied in by retrieve.
	 */
	public class RetrieveThread extends Thread {

		protected final URL m_url;
		protected final String m_filename;
		protected static final int BUFFER_SIZE = 65535;
		protected boolean m_forceLocalFilename = false;
		protected boolean m_deleteAfterwards = false;

		public RetrieveThread(URL url, String filename, boolean forceLocalFilename, boolean deleteAfterwards) {
			m_url = url;
			m_filename = filename;
			m_forceLocalFilename = forceLocalFilename;
			m_deleteAfterwards = deleteAfterwards;
		}

		@Override
		public void run() {
			HttpURLConnection httpConn = null;
			// The listener receives -1 and this message when opening the connection or reading the
			// response throws before any status arrives.
			int responseCode = -1;
			String responseMessage = "Connection failed before completion";
			String useFilename = m_filename;
			try {
				httpConn = (HttpURLConnection) m_url.openConnection();
				responseCode = httpConn.getResponseCode();
				responseMessage = httpConn.getResponseMessage();

				if (responseCode == HttpURLConnection.HTTP_OK) {

					String contentType = httpConn.getContentType();
					int contentLength = httpConn.getContentLength();

					// Only the last name element from the server is used, in the caller's
					// directory; for example, a target of /tmp/snap.jpg and a server name of
					// img/a.jpg give /tmp/a.jpg.
					if (! m_forceLocalFilename) {
						String serverFilename = HttpRetriever.findFilename(httpConn);
						if (serverFilename != null) {
							Path p = Paths.get (useFilename);
							// keep only the last name element so the server can't write elsewhere
							Path serverName = Paths.get (serverFilename).getFileName();
							if (serverName != null) {
								useFilename = p.resolveSibling (serverName).toString();
							}
						}
					} 

					logger.debug("Content-Type = " + contentType);
					logger.debug("Content-Length = " + contentLength);
					logger.debug("fileName = " + useFilename);

					// opens input stream from the HTTP connection
					InputStream inputStream = httpConn.getInputStream();

					// opens an output stream to save into file
					FileOutputStream outputStream = new FileOutputStream(useFilename);

					int bytesRead = -1;
					byte[] buffer = new byte[BUFFER_SIZE];
					// Copies in chunks of up to BUFFER_SIZE bytes until read returns -1 at the end
					// of the stream.
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}

					outputStream.close();
					inputStream.close();

					logger.debug("File complete");
					
					// DELETE is sent only after the whole body has been copied; an exception
					// during the copy skips it.
					if (m_deleteAfterwards) {
						int deleteResponse = httpDeleteUrl (m_url);
						logger.debug ("Delete request result was "+deleteResponse);
					}
				} else {
					logger.debug("Error downloading " + m_url.toString() + " --" + responseCode);
				}
			} catch (IOException e) {
				// responseCode keeps its last value, so a failure during the copy reports the
				// server's code together with the exception text.
				responseMessage = e.toString();
				logger.debug("Error downloading " + m_url.toString() + " --" + responseMessage);
			} finally {
				if (httpConn != null) {
					httpConn.disconnect();
				}
				// Called from finally on the retrieve thread for every outcome, including non-200
				// responses and exceptions.
				if (m_listener != null) {
					m_listener.retrieveComplete (responseCode, responseMessage, useFilename);
				}
			}
		}

		/**
		 * Returns the status code of a DELETE request sent to the same URL.
		 */
		protected int httpDeleteUrl (URL targetUrl) throws IOException {
			HttpURLConnection httpConn = (HttpURLConnection) targetUrl
					.openConnection();
			httpConn.setRequestMethod("DELETE");
			int responseCode = httpConn.getResponseCode();
			return responseCode;
		}

	}
	
	public interface Listener {
		public void retrieveComplete (
				int responseCode,
				String responseMessage,
				String filename);
	}

	/**
	 * A malformed URL throws here before any thread starts; otherwise the method returns at once,
	 * and the result arrives later through the listener.
	 */
	public void retrieve (String urlString, String fileName)
			throws IOException {
		URL url = new URL(urlString);
		RetrieveThread t = new RetrieveThread (
				url,
				fileName,
				m_forceLocalFilename,
				m_deleteAfterwards);
		t.start();
	}

	/**
	 * Attempts to find the filename from the server. If none can be found,
	 * NULL is returned to indicate error or no filename found.
	 * 
	 * @param httpConn the connection to inspect
	 * @return the filename, or null if none was found
	 */
	protected static String findFilename(URLConnection httpConn) {
		URL url = httpConn.getURL();
		boolean found = false;
		String result = null;

		String content = httpConn.getHeaderField("Content-Disposition");
		logger.debug ("Content-Disposition: " + content);
		
		if (content != null) {
			int index = content.indexOf("filename=");
			if (index > 0) {
				result = content.substring(index + 10, content.length() - 1);
				found = true;
			}
		}
		
		String urlString = url.toString();

		if (!found) {
			// Can't get it from Content-Disposition above, take the last
			// part of the URL instead. Query parameters are not handled.
			if (urlString.lastIndexOf('/') == urlString.length() - 1) {
				// url ends with "/"
				return null;
			}
			result = urlString.substring(urlString.lastIndexOf('/') + 1);
		}

		return result;
	}

}
