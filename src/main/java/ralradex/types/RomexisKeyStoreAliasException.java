/*
 * Signals a keystore problem tied to an alias; it only carries a message and can be caught as a
 * RomexisKeyStoreException along with that type's other subclasses.
 */
package ralradex.types;

/**
* Exception class represent alias Exceptions for RomexisKeyStore Exceptions
*/
public class RomexisKeyStoreAliasException extends RomexisKeyStoreException
{

	private static final long serialVersionUID = 1L;

	public RomexisKeyStoreAliasException (String message)
	{
		super (message);
	}
}
