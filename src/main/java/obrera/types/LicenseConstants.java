/*
 * Constants of the licence files. SOFTWARE_ARRAY names the licensed software by the software ID a
 * licence carries (ID 0 is the dental imaging software itself, the only ID this client issues).
 */
package obrera.types;

public class LicenseConstants
{
	/** Display name of the licensed software, indexed by software ID. */
	public static final String[] SOFTWARE_ARRAY = { "dental imaging software" };

	private LicenseConstants()
	{
	}
}
