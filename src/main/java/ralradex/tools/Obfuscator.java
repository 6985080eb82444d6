/*
 * Reader of the product's obscured data files (implant geometry .stlo and .voxo). Their decoding
 * is not part of this source tree, so every read answers "not available" (null); callers then
 * report the geometry as missing or use plain .stl files instead.
 */
package ralradex.tools;

public class Obfuscator
{
	private Obfuscator()
	{
	}

	/**
	 * The decoded content of an obscured file. Decoding is not available here, so this always
	 * returns null, as it does for a file that cannot be read.
	 */
	public static byte[] getCryptedFileAsByteArray(String fileName)
	{
		RxLogWriter.LOG.debug("Obscured file not readable, no decoder available: " + fileName);
		return null;
	}
}
