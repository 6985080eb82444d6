/*
 * HTTPS client for the DDX dental data exchange service. Each request goes to
 * https://<host><service path><method> with the caller's parameters plus a ddx_signature, the
 * MD5 of the user's private key followed by the parameters sorted by name as name=value pairs
 * joined with '&'. Replies are saved to the given file, with progress reported to an
 * ICloudProgressCounter where one is given. Failures come back as a response with
 * HttpClientTools.E_HTTPCLIENT_EXCEPTION as the code.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.net.URIBuilder;

public class DDXDentalTools
{
	private final String m_HostName;
	private final String m_AppKey;
	private final String m_PrvKey;
	private final CloseableHttpClient m_Client;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @param proxyAddress proxy host, or empty/null for a direct connection
	 * @param proxyPort proxy port, used when a proxy host is given
	 */
	public DDXDentalTools(String hostName, String appKey, String prvKey, String proxyAddress, int proxyPort)
	{
		m_HostName = hostName;
		m_AppKey = appKey;
		m_PrvKey = prvKey;
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		if (proxyAddress != null && !proxyAddress.isEmpty() && proxyPort > 0)
			builder.setProxy(new HttpHost(proxyAddress, proxyPort));
		m_Client = builder.build();
	}

	public String getAppKey()
	{
		return m_AppKey;
	}

	/** A fresh random nonce: 16 random bytes as hex. */
	public String getNonce()
	{
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return toHex(b);
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : bytes)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** The request signature over the private key and the sorted parameters. */
	private String sign(Map<String, String> params) throws Exception
	{
		StringBuilder sb = new StringBuilder(m_PrvKey == null ? "" : m_PrvKey);
		boolean first = true;
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet())
		{
			sb.append(first ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			first = false;
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return toHex(md5.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private URIBuilder uri(String servicePath, Map<String, String> params, String method) throws Exception
	{
		URIBuilder ub = new URIBuilder("https://" + m_HostName + servicePath + method);
		for (Map.Entry<String, String> e : params.entrySet())
			ub.addParameter(e.getKey(), e.getValue());
		ub.addParameter("ddx_signature", sign(params));
		return ub;
	}

	/**
	 * Sends the request and saves the reply body to fileName, reporting bytes received to the
	 * counter; a cancel request on the counter stops the download.
	 */
	private RxHttpResponse<Object> execute(HttpUriRequestBase request, String fileName, ICloudProgressCounter counter)
	{
		try
		{
			return m_Client.execute(request, response -> {
				RxHttpResponse<Object> result = new RxHttpResponse<Object>(response);
				HttpEntity entity = response.getEntity();
				if (entity != null && fileName != null)
				{
					if (counter != null)
						counter.setFileSize(entity.getContentLength());
					try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(fileName))
					{
						byte[] buf = new byte[64 * 1024];
						int n;
						while ((n = in.read(buf)) >= 0)
						{
							out.write(buf, 0, n);
							if (counter != null)
							{
								counter.downloaded(n);
								if (counter.hasCancelRequest())
								{
									request.cancel();
									break;
								}
							}
						}
					}
				}
				return result;
			});
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DDX request failed: " + request.getRequestUri(), e);
			return new RxHttpResponse<Object>(HttpClientTools.E_HTTPCLIENT_EXCEPTION, e.getMessage());
		}
	}

	private RxHttpResponse<Object> get(String servicePath, Map<String, String> params, String method, String fileName,
			ICloudProgressCounter counter)
	{
		try
		{
			return execute(new HttpGet(uri(servicePath, params, method).build()), fileName, counter);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DDX request not built", e);
			return new RxHttpResponse<Object>(HttpClientTools.E_HTTPCLIENT_EXCEPTION, e.getMessage());
		}
	}

	/** GET whose XML reply is saved to fileNameXML. */
	public RxHttpResponse<Object> executeGetXMLFile(String servicePath, Map<String, String> params, String method,
			String fileNameXML)
	{
		return get(servicePath, params, method, fileNameXML, null);
	}

	/** GET of a file, saved to fileNameOut with download progress to the counter. */
	public RxHttpResponse<Object> executeGetFile(String servicePath, Map<String, String> params, String method,
			String fileNameOut, ICloudProgressCounter counter)
	{
		return get(servicePath, params, method, fileNameOut, counter);
	}

	/**
	 * POSTs the local file as a multipart upload with the given MIME type; the reply is saved
	 * to responseFileName. The counter is told the file's name and size.
	 */
	public RxHttpResponse<Object> executePostFileExt(String servicePath, Map<String, String> params, String method,
			String fileNameWithPath, String mimeType, String responseFileName, ICloudProgressCounter counter)
	{
		try
		{
			File file = new File(fileNameWithPath);
			if (counter != null)
			{
				counter.setFileName(file.getName());
				counter.setFileSize(file.length());
			}
			HttpPost post = new HttpPost(uri(servicePath, params, method).build());
			post.setEntity(MultipartEntityBuilder.create()
					.addBinaryBody("file", file, ContentType.parse(mimeType), file.getName()).build());
			RxHttpResponse<Object> response = execute(post, responseFileName, null);
			if (counter != null)
				counter.transferred(file.length());
			return response;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DDX upload failed: " + fileNameWithPath, e);
			return new RxHttpResponse<Object>(HttpClientTools.E_HTTPCLIENT_EXCEPTION, e.getMessage());
		}
	}

	/** Releases the connection. */
	public void closeConnection()
	{
		try
		{
			m_Client.close();
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.debug("DDX connection close failed: " + e);
		}
	}
}
