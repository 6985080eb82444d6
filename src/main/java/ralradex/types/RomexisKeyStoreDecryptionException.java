/*
 * Reports a keystore decryption failure, with an optional cause so the underlying exception stays
 * available through getCause.
 */
package ralradex.types;

/**
 * Certificate exception
 * 
 */
public class RomexisKeyStoreDecryptionException extends RomexisKeyStoreException
{

	private static final long serialVersionUID = 7536484767617149838L;

	public RomexisKeyStoreDecryptionException (String message)
	{
		super (message);
	}

	public RomexisKeyStoreDecryptionException (String message, Throwable t)
	{
		super (message, t);
	}
}
