/*
 * Thrown when the caller lacks the permission an operation needs or its token is not valid. It
 * can carry a title for the message shown to the user.
 */
package ralradex.tools;

public class PermissionException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** Title of the message shown to the user; null when none was set. */
	private String m_Title;

	public PermissionException(String message)
	{
		super(message);
	}

	public PermissionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public String getTitle()
	{
		return m_Title;
	}

	public void setTitle(String title)
	{
		m_Title = title;
	}
}
