/*
 * Stand-in for the wrapper of the native TWAIN library (PmTwainJ). The library is not present
 * here: isLoaded answers false and init fails, so callers report that TWAIN is not available.
 */
package romexistwain;

public class TwainWrapper
{
	/** Whether the native TWAIN library is loaded: never, on the stand-in. */
	public static boolean isLoaded()
	{
		return false;
	}

	public void init() throws Exception
	{
		throw new UnsatisfiedLinkError("TWAIN library not available");
	}
}
