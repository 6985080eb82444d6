/*
 * Thrown when the licence has expired or is not valid, so the licensed software may not run.
 */
package obrera.types;

public class LicenseExpiredException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseExpiredException(String message)
	{
		super(message);
	}

	public LicenseExpiredException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
