/*
 * Captures an HTTP response's status code, reason phrase, headers and, on request, its body text
 * in plain fields that outlive the response itself. It also holds typed content that the caller
 * decodes from that body. The static handler factories build lambdas that the HTTP client calls
 * with each response, so the fields are filled while the response is still open. The typed header
 * getters read the same header map and fall back to a default when a value is missing or
 * unparsable.
 */
package ralradex.tools;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class RxHttpResponse<T> {
	
	int m_code;
	String m_entityString;
	String m_reasonPhrase;
	String m_protocolVersion;
	/**
	 * Keyed by exact header name and case-sensitive; when a response repeats a header, setHeaders
	 * keeps the last value.
	 */
	HashMap<String,String> m_headers = new HashMap<>();
	/**
	 * The constructors never fill this; the caller sets it after decoding the body.
	 */
	T m_contentData ;
	
	private RxHttpResponse() {
		
	}
	
	public RxHttpResponse(int code, String reasonPhrase) {
		this();
		m_code = code;
		m_reasonPhrase = reasonPhrase;
	}
	
	public RxHttpResponse(ClassicHttpResponse response) {
		this(response, false);
	}
	/**
	 * The protocol version is not copied from the response, so getVersion returns null until
	 * setVersion is called. With readEntity false the entity string stays null; a read or parse
	 * failure leaves it empty instead.
	 */
	public RxHttpResponse(ClassicHttpResponse response, boolean readEntity) {
		this();
		
		m_code = response.getCode();
		m_reasonPhrase = response.getReasonPhrase();
		
		setHeaders(response.getHeaders());
		
		if (readEntity) {
			try {
				m_entityString = EntityUtils.toString(response.getEntity());
			} catch (ParseException | IOException e) {
				RxLogWriter.LOG.error("Error when parsing entity",e);
				m_entityString = "";
			} 
		}
	}
	
	public T getContentData() {
		return m_contentData;
	}
	
	public void setContentData(T contentData) {
		m_contentData = contentData;
	}
	
	public int getCode() {
		return m_code;
	}
	
	public void setCode(int code) {
		m_code = code;
	}
	
	public String getEntityString() {
		return m_entityString;
	}

	
	
	public String getReasonPhrase() {
		return m_reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		m_reasonPhrase = reasonPhrase;
	}

	public String getVersion() {
		return m_protocolVersion;
	}

	public void setVersion(String protocolVersion) {
		m_protocolVersion = protocolVersion;
	}
	
	/**
	 * For example, ("HTTP", 1, 1) gives "HTTP/1.1".
	 */
	public void setVersion(String protocol, int major, int minor) {
		m_protocolVersion = protocol + "/" + major + "."  + minor; 
	}
	

	
	/**
	 * Returns a response handler that wraps the response in an RxHttpResponse
	 * without reading the entity.
	 */
	
	public static <T> HttpClientResponseHandler<RxHttpResponse<T>> getResponseHandler() {
		return getResponseHandler(false);
	}
	public static <T> HttpClientResponseHandler<RxHttpResponse<T>> getResponseHandler(boolean readEntity) {
		
		
		// The body has to be read inside this handler, because the client releases the response
		// once the handler returns.
		HttpClientResponseHandler<RxHttpResponse<T>> responseHandler = resp-> new RxHttpResponse<T>(resp, readEntity);
		return responseHandler;
	}

	public HashMap<String, String> getHeaders() {
		return m_headers;
	}
	
	public String getHeader(String name) {
		return m_headers.getOrDefault(name, "");
	}
	
	public String getHeader(String name, String defaultValue) {
		return m_headers.getOrDefault(name, defaultValue);
	}
	
	public int getIntHeader(String name) {
		return getIntHeader(name, 0);
	}
	
	/**
	 * A missing header also ends in the catch, since Integer.valueOf(null) throws
	 * NumberFormatException; "abc" gives defaultValue and "42" gives 42.
	 */
	public int getIntHeader(String name, int defaultValue) {
		int value = 0;
		
		try {
			value = Integer.valueOf(m_headers.get(name));
		} catch (NumberFormatException ex) {
			value = defaultValue;
		}
		return value;
	}

	public void setHeaders(Header[] headers) {
		for (Header header : headers) {
			m_headers.put(header.getName(), header.getValue());
		}
	}

	public boolean containsHeader(String name) {
		return m_headers.containsKey(name);
	}
	
	/**
	 * Any value other than a case-insensitive "true" gives false, and so does a missing header.
	 */
	public boolean getBooleanHeader(String name) {
		return Boolean.valueOf(m_headers.get(name));
		 
	}
	
	public long getLongHeader(String name) {
		return getLongHeader(name, 0);
	}
	
	public long getLongHeader(String name, long defaultValue) {
		long longHeader = 0;
		String stringHeader = m_headers.get(name);
		try {
			longHeader = Long.valueOf(stringHeader);
		} catch (NumberFormatException nfe) {
			longHeader = defaultValue;
		}
		return longHeader;
	}

}
