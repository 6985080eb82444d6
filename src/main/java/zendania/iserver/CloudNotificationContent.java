/*
 * Serializable holder for a case filename, an account email and a transfer count, set and read
 * through plain accessors with no validation. The strings start empty and the count at zero, so a
 * fresh instance returns no null until a setter stores one.
 */
package zendania.iserver;

import java.io.Serializable;

public class CloudNotificationContent implements Serializable  
{
	private static final long serialVersionUID = 1L;

	private String m_cloudCaseFilename = "";
	private String m_cloudUserAccountEmail = "";
	private long   m_transferCount = 0;
	
	public void setCloudCaseFilename(String value)
	{
		m_cloudCaseFilename = value;
	}

	public String getCloudCaseFilename()
	{
		return m_cloudCaseFilename;
	}

	public String getCloudUserAccountEmail()
	{
		return m_cloudUserAccountEmail;
	}

	public void setCloudUserAccountEmail(String value)
	{
		m_cloudUserAccountEmail = value;
	}

	public long getTransferCount()
	{
		return m_transferCount;
	}

	public void setTransferCount(long value)
	{
		m_transferCount = value;
	}
}
