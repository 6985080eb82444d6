/*
 * Signals that a keystore could not be built, read or decrypted; the alias and decryption
 * problems have their own subclasses.
 */
package ralradex.types;

public class RomexisKeyStoreException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RomexisKeyStoreException(String message)
	{
		super(message);
	}

	public RomexisKeyStoreException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
