/*
 * Encrypts and decrypts licence files with the licence key. The key and the cipher of the licence
 * format are not part of this source tree, so neither direction is available: each call ends the
 * stream it would have fed (so a reader or writer on the other end of a pipe does not wait
 * forever) and throws an IOException. A licence that cannot be decrypted reads as empty and is
 * refused as invalid.
 */
package obrera.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Encrypter
{
	/** Kept only to match the callers; no cipher uses it. */
	private final byte[] m_Key;

	public Encrypter(byte[] key)
	{
		m_Key = key;
	}

	/**
	 * Not available: closes the output empty and throws.
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException
	{
		out.close();
		throw new IOException("Licence decryption is not available (" + m_Key.length + "-byte key given)");
	}

	/**
	 * Not available: closes the input so the writer on its other end stops, and throws.
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException
	{
		in.close();
		throw new IOException("Licence encryption is not available (" + m_Key.length + "-byte key given)");
	}
}
