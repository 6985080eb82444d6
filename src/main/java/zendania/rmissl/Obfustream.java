/*
 * Stream wrappers for the product's obscured resources (such as the bundled keystore). Their
 * decoding is not part of this source tree: opening a decoding stream fails with an IOException,
 * which callers treat as the resource not being available.
 */
package zendania.rmissl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Obfustream
{
	private Obfustream()
	{
	}

	/** Decoding input stream; not available, so construction always fails. */
	public static class Dec extends FilterInputStream
	{
		public Dec(InputStream in) throws IOException
		{
			super(in);
			in.close();
			throw new IOException("Decoding of obscured resources is not available");
		}
	}
}
