/*
 * Checked exception carrying a message and, optionally, the cause of a failed server validation.
 */
package zendania.ssl;

public class ServerValidationException extends Exception
{

  public ServerValidationException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ServerValidationException(String message)
  {
    super(message);

  }

}
