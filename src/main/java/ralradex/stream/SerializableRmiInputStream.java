/*
 * An input stream that can be returned from a remote (RMI) call. The side that creates it wraps
 * a local stream and exports a small remote reader for it; what travels to the caller is the
 * reader's stub, so every read on the receiving side fetches the next block from the sender.
 * Closing the stream closes the sender's stream and unexports the reader.
 */
package ralradex.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

public class SerializableRmiInputStream extends InputStream implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Largest block one remote read brings over. */
	private static final int BLOCK_SIZE = 64 * 1024;

	/** The remote end of the stream, living where the stream was created. */
	public interface IRemoteReader extends Remote
	{
		/** Up to max bytes, or null at the end of the stream. */
		byte[] read(int max) throws RemoteException, IOException;

		void close() throws RemoteException, IOException;
	}

	private static class Reader implements IRemoteReader
	{
		private final InputStream m_In;

		Reader(InputStream in)
		{
			m_In = in;
		}

		@Override
		public byte[] read(int max) throws IOException
		{
			byte[] buf = new byte[Math.min(max, BLOCK_SIZE)];
			int n = m_In.read(buf);
			return n < 0 ? null : (n == buf.length ? buf : Arrays.copyOf(buf, n));
		}

		@Override
		public void close() throws IOException
		{
			try
			{
				m_In.close();
			}
			finally
			{
				UnicastRemoteObject.unexportObject(this, true);
			}
		}
	}

	private final IRemoteReader m_Reader;
	/** Block fetched last and the read position in it; not sent with the stream. */
	private transient byte[] m_Block;
	private transient int m_Pos;
	private transient boolean m_bEnd;

	/**
	 * Wraps the local stream in and exports its reader, so this object can be handed out
	 * through RMI.
	 */
	public SerializableRmiInputStream(InputStream in) throws RemoteException
	{
		Reader reader = new Reader(in);
		m_Reader = (IRemoteReader) UnicastRemoteObject.exportObject(reader, 0);
	}

	private boolean fill() throws IOException
	{
		if (m_bEnd)
			return false;
		if (m_Block != null && m_Pos < m_Block.length)
			return true;
		m_Block = m_Reader.read(BLOCK_SIZE);
		m_Pos = 0;
		if (m_Block == null)
			m_bEnd = true;
		return !m_bEnd;
	}

	@Override
	public int read() throws IOException
	{
		return fill() ? (m_Block[m_Pos++] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = Math.min(len, m_Block.length - m_Pos);
		System.arraycopy(m_Block, m_Pos, b, off, n);
		m_Pos += n;
		return n;
	}

	@Override
	public void close() throws IOException
	{
		m_bEnd = true;
		m_Reader.close();
	}
}
