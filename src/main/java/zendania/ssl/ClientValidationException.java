/*
 * Base of the ways the server can answer a client certificate request other than accepting
 * it: pending, rejected, or device not found.
 */
package zendania.ssl;

public class ClientValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ClientValidationException(String message)
	{
		super(message);
	}

	public ClientValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
