/*
 * Signals a failed token check as a PermissionException, keeping the underlying exception as its
 * cause for callers that catch the broader type.
 */
package ralradex.tools;

/**
 * Exception that is thrown if token validation fails.
 */
public class TokenValidationException extends PermissionException {

  /**
   * Constructor.
   * @param string An error message describing the reason for the exception.
   * @param cause The exception that caused this exception to be thrown.
   */
  public TokenValidationException(String string, Throwable cause) {
    super(string, cause);
  }
}
