/*
 * Checked exception that RomexisServerKeys.loadKeyStore throws when no keystore is returned.
 */
package zendania.ssl;

public class RomexisServerKeysException extends Exception
{
  private static final long serialVersionUID = -404028983959782893L;
  
  public RomexisServerKeysException(final String message)
  {
    super(message);
  }
}
