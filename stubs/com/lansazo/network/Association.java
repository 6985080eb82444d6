/*
 * Stand-in for the outside DICOM toolkit's Association: one DICOM upper layer association over a
 * TCP (or TLS) socket (PS3.8). It negotiates presentation contexts with A-ASSOCIATE-RQ/AC (as
 * requestor, or as acceptor for a peer that calls back), sends commands and data sets as P-DATA-TF
 * PDVs fragmented to the peer's maximum PDU length, hands received PDVs one at a time to the
 * received data handler until the awaited command or data set is complete, and ends with
 * A-RELEASE or A-ABORT.
 */
package com.lansazo.network;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.NumericAttribute;
import com.lansazo.dicom.StringAttribute;
import com.lansazo.dicom.TransferSyntax;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Association {

	private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
	private static final int MAX_PDU_RECEIVED = 16384;

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	/** The negotiated contexts, each with its result/reason and accepted transfer syntax. */
	private final List<PresentationContext> contexts;
	private final int maxFragment;
	/** PDVs read but not yet handed over: context ID, message control header, fragment. */
	private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
	private CompositeResponseHandler handler;
	private int messageID;
	private boolean closed;

	private Association(Socket socket, DataInputStream in, List<PresentationContext> contexts, int peerMaxPDU) throws IOException {
		this.socket = socket;
		this.in = in;
		this.out = new BufferedOutputStream(socket.getOutputStream());
		this.contexts = contexts;
		this.maxFragment = Math.max(64, (peerMaxPDU == 0 ? 65536 : Math.min(peerMaxPDU, 1 << 20)) - 6);
	}

	// ---- association set-up

	/** Requests an association on the connected socket; the peer's answer sets the contexts. */
	static Association request(Socket socket, String calledAETitle, String callingAETitle, List<PresentationContext> offered)
			throws DicomNetworkException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			out.write(associatePDU(1, calledAETitle, callingAETitle, offered));
			out.flush();
			byte[] pdu = readPDU(in);
			if (pdu[0] == 3) {
				throw new DicomNetworkException("Association rejected: result " + pdu[2] + ", source " + pdu[3] + ", reason " + pdu[4]);
			}
			if (pdu[0] != 2) {
				throw new DicomNetworkException("Association not accepted, PDU type " + pdu[0]);
			}
			int[] peerMax = { 0 };
			List<PresentationContext> answered = parseContexts(pdu, peerMax);
			List<PresentationContext> contexts = new ArrayList<>();
			for (PresentationContext pc : offered) {
				PresentationContext result = new PresentationContext(pc.getIdentifier(), pc.getAbstractSyntaxUID());
				result.setResultReason((byte) 2);
				for (PresentationContext a : answered) {
					if (a.getIdentifier() == pc.getIdentifier()) {
						result = new PresentationContext(pc.getIdentifier(), pc.getAbstractSyntaxUID(), a.getTransferSyntaxUIDs().toArray(new String[0]));
						result.setResultReason(a.getResultReason());
					}
				}
				contexts.add(result);
			}
			return new Association(socket, in, contexts, peerMax[0]);
		} catch (IOException e) {
			closeQuietly(socket);
			throw new DicomNetworkException("Association request failed: " + e.getMessage(), e);
		} catch (DicomNetworkException e) {
			closeQuietly(socket);
			throw e;
		}
	}

	/**
	 * Accepts an association requested on the socket, for the given abstract syntaxes in implicit
	 * or explicit VR little endian.
	 */
	static Association accept(Socket socket, Set<String> abstractSyntaxes) throws DicomNetworkException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] pdu = readPDU(in);
			if (pdu[0] != 1) {
				throw new DicomNetworkException("Expected an association request, PDU type " + pdu[0]);
			}
			int[] peerMax = { 0 };
			List<PresentationContext> contexts = parseContexts(pdu, peerMax);
			for (PresentationContext pc : contexts) {
				List<String> offered = new ArrayList<>(pc.getTransferSyntaxUIDs());
				pc.newTransferSyntaxUIDs();
				for (String ts : offered) {
					if (pc.getTransferSyntaxUID() == null && (ts.equals(TransferSyntax.ExplicitVRLittleEndian) || ts.equals(TransferSyntax.ImplicitVRLittleEndian))) {
						pc.addTransferSyntaxUID(ts);
					}
				}
				pc.setResultReason((byte) (!abstractSyntaxes.contains(pc.getAbstractSyntaxUID()) ? 3 : pc.getTransferSyntaxUID() == null ? 4 : 0));
				if (pc.getTransferSyntaxUID() == null) {
					pc.addTransferSyntaxUID(TransferSyntax.ImplicitVRLittleEndian);
				}
			}
			String called = new String(pdu, 5, 16, StandardCharsets.US_ASCII);
			String calling = new String(pdu, 21, 16, StandardCharsets.US_ASCII);
			socket.getOutputStream().write(associatePDU(2, called, calling, contexts));
			socket.getOutputStream().flush();
			return new Association(socket, in, contexts, peerMax[0]);
		} catch (IOException e) {
			closeQuietly(socket);
			throw new DicomNetworkException("Accepting association failed: " + e.getMessage(), e);
		} catch (DicomNetworkException e) {
			closeQuietly(socket);
			throw e;
		}
	}

	/** An A-ASSOCIATE-RQ (type 1) or -AC (type 2) PDU. */
	private static byte[] associatePDU(int type, String called, String calling, List<PresentationContext> contexts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[] { 0, 1, 0, 0 });
		body.write(aeTitle(called));
		body.write(aeTitle(calling));
		body.write(new byte[32]);
		item(body, 0x10, APPLICATION_CONTEXT.getBytes(StandardCharsets.US_ASCII));
		for (PresentationContext pc : contexts) {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(new byte[] { pc.getIdentifier(), 0, type == 1 ? 0 : pc.getResultReason(), 0 });
			if (type == 1) {
				item(p, 0x30, pc.getAbstractSyntaxUID().getBytes(StandardCharsets.US_ASCII));
			}
			for (String ts : pc.getTransferSyntaxUIDs()) {
				item(p, 0x40, ts.getBytes(StandardCharsets.US_ASCII));
			}
			item(body, type == 1 ? 0x20 : 0x21, p.toByteArray());
		}
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		item(user, 0x51, new byte[] { 0, 0, MAX_PDU_RECEIVED >> 8, 0 });
		item(user, 0x52, AttributeList.IMPLEMENTATION_CLASS_UID.getBytes(StandardCharsets.US_ASCII));
		item(body, 0x50, user.toByteArray());
		return pdu(type, body.toByteArray());
	}

	private static byte[] aeTitle(String title) {
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) ' ');
		byte[] t = (title != null ? title.trim() : "").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 0, Math.min(16, t.length));
		return b;
	}

	private static void item(ByteArrayOutputStream o, int type, byte[] value) throws IOException {
		o.write(new byte[] { (byte) type, 0, (byte) (value.length >> 8), (byte) value.length });
		o.write(value);
	}

	/**
	 * The presentation contexts of an A-ASSOCIATE-RQ or -AC PDU (as read by readPDU); the maximum
	 * PDU length of the user information goes to peerMax[0].
	 */
	private static List<PresentationContext> parseContexts(byte[] pdu, int[] peerMax) {
		List<PresentationContext> contexts = new ArrayList<>();
		for (int i = 69; i + 4 <= pdu.length;) {
			int type = pdu[i] & 0xff;
			int end = i + 4 + ((pdu[i + 2] & 0xff) << 8 | pdu[i + 3] & 0xff);
			if (type == 0x20 || type == 0x21 || type == 0x50) {
				String abstractSyntax = null;
				List<String> syntaxes = new ArrayList<>();
				for (int j = type == 0x50 ? i + 4 : i + 8; j + 4 <= end;) {
					int subType = pdu[j] & 0xff;
					int length = (pdu[j + 2] & 0xff) << 8 | pdu[j + 3] & 0xff;
					String value = new String(pdu, j + 4, length, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
					if (subType == 0x30) {
						abstractSyntax = value;
					} else if (subType == 0x40) {
						syntaxes.add(value);
					} else if (subType == 0x51) {
						peerMax[0] = (pdu[j + 4] & 0xff) << 24 | (pdu[j + 5] & 0xff) << 16 | (pdu[j + 6] & 0xff) << 8 | pdu[j + 7] & 0xff;
					}
					j += 4 + length;
				}
				if (type != 0x50) {
					PresentationContext pc = new PresentationContext(pdu[i + 4], abstractSyntax, syntaxes.toArray(new String[0]));
					pc.setResultReason(pdu[i + 6]);
					contexts.add(pc);
				}
			}
			i = end;
		}
		return contexts;
	}

	private static byte[] pdu(int type, byte[] body) {
		byte[] p = new byte[body.length + 6];
		p[0] = (byte) type;
		p[2] = (byte) (body.length >> 24);
		p[3] = (byte) (body.length >> 16);
		p[4] = (byte) (body.length >> 8);
		p[5] = (byte) body.length;
		System.arraycopy(body, 0, p, 6, body.length);
		return p;
	}

	/** Reads one PDU: its type, then its body. */
	private static byte[] readPDU(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		in.readUnsignedByte();
		int length = in.readInt();
		if (length < 0 || length > 1 << 26) {
			throw new IOException("Bad PDU length " + length);
		}
		byte[] p = new byte[length + 1];
		p[0] = (byte) type;
		in.readFully(p, 1, length);
		return p;
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	// ---- negotiated contexts

	/** The ID of the first accepted context for the abstract syntax. */
	public byte getSuitablePresentationContextID(String abstractSyntaxUID) throws DicomNetworkException {
		for (PresentationContext pc : contexts) {
			if (pc.getResultReason() == 0 && pc.getAbstractSyntaxUID().equals(abstractSyntaxUID)) {
				return pc.getIdentifier();
			}
		}
		throw new DicomNetworkException("No presentation context accepted for " + abstractSyntaxUID);
	}

	public String getTransferSyntaxForPresentationContextID(byte identifier) throws DicomNetworkException {
		for (PresentationContext pc : contexts) {
			if (pc.getIdentifier() == identifier && pc.getResultReason() == 0) {
				return pc.getTransferSyntaxUID();
			}
		}
		throw new DicomNetworkException("No accepted presentation context " + (identifier & 0xff));
	}

	// ---- data transfer

	public void setReceivedDataHandler(CompositeResponseHandler handler) {
		this.handler = handler;
	}

	/** Sets how long a read waits for the peer, in milliseconds (0 for ever). */
	void setTimeout(int milliseconds) throws DicomNetworkException {
		try {
			socket.setSoTimeout(milliseconds);
		} catch (SocketException e) {
			throw new DicomNetworkException(e.getMessage(), e);
		}
	}

	int nextMessageID() {
		return ++messageID & 0xffff;
	}

	private void sendPDV(byte contextID, boolean command, boolean last, byte[] b, int offset, int length) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeByte(4);
		d.writeByte(0);
		d.writeInt(length + 6);
		d.writeInt(length + 2);
		d.writeByte(contextID);
		d.writeByte((command ? 1 : 0) | (last ? 2 : 0));
		d.write(b, offset, length);
	}

	private void sendFragments(byte contextID, boolean command, byte[] b) throws IOException {
		int offset = 0;
		do {
			int n = Math.min(maxFragment, b.length - offset);
			sendPDV(contextID, command, offset + n >= b.length, b, offset, n);
			offset += n;
		} while (offset < b.length);
	}

	/** Sends a command and, unless data is null, a data set, both already encoded. */
	public void send(byte contextID, byte[] command, byte[] data) throws DicomNetworkException {
		try {
			sendFragments(contextID, true, command);
			if (data != null) {
				sendFragments(contextID, false, data);
			}
			out.flush();
		} catch (IOException e) {
			throw new DicomNetworkException("Sending failed: " + e.getMessage(), e);
		}
	}

	/** A stream whose bytes are sent as the data set on the context; close sends the last fragment. */
	public OutputStream getAssociationOutputStream(byte contextID) {
		return new OutputStream() {
			private final byte[] buffer = new byte[maxFragment];
			private int count;
			private boolean closed;

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int offset, int length) throws IOException {
				while (length > 0) {
					if (count == buffer.length) {
						sendPDV(contextID, false, false, buffer, 0, count);
						count = 0;
					}
					int n = Math.min(length, buffer.length - count);
					System.arraycopy(b, offset, buffer, count, n);
					count += n;
					offset += n;
					length -= n;
				}
			}

			@Override
			public void close() throws IOException {
				if (!closed) {
					closed = true;
					sendPDV(contextID, false, true, buffer, 0, count);
					out.flush();
				}
			}
		};
	}

	/** Encodes a command in implicit VR little endian, headed by its group length. */
	static byte[] encodeCommand(AttributeList command) throws DicomNetworkException {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			command.write(b, TransferSyntax.ImplicitVRLittleEndian, false, false);
			int n = b.size();
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			c.write(new byte[] { 0, 0, 0, 0, 4, 0, 0, 0, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
			b.writeTo(c);
			return c.toByteArray();
		} catch (IOException | DicomException e) {
			throw new DicomNetworkException("Cannot encode command: " + e.getMessage(), e);
		}
	}

	/** Adds a value to an attribute list, as a number for binary VRs and else as text. */
	static void put(AttributeList list, AttributeTag tag, String vr, Object value) {
		if (value instanceof Number) {
			NumericAttribute a = new NumericAttribute(tag, vr);
			a.addValue(((Number) value).doubleValue());
			list.put(a);
		} else {
			StringAttribute a = new StringAttribute(tag, vr);
			a.addValue(String.valueOf(value));
			list.put(a);
		}
	}

	public void waitForCommandPDataPDUs() throws DicomNetworkException {
		waitFor(true);
	}

	public void waitForDataPDataPDUs() throws DicomNetworkException {
		waitFor(false);
	}

	/**
	 * Hands PDVs to the handler until a command (or data set) is complete. Waiting for a data set
	 * stops, without taking it, at a command PDV, since then no data set came.
	 */
	private void waitFor(boolean command) throws DicomNetworkException {
		if (handler == null) {
			throw new DicomNetworkException("No received data handler");
		}
		try {
			while (true) {
				while (pending.isEmpty()) {
					readPDataPDU();
				}
				byte[] pdv = pending.peek();
				boolean isCommand = (pdv[1] & 1) != 0;
				if (!command && isCommand) {
					return;
				}
				pending.remove();
				handler.receivePDV(pdv, getTransferSyntaxForPresentationContextID(pdv[0]));
				if (isCommand == command && (pdv[1] & 2) != 0) {
					return;
				}
			}
		} catch (IOException | DicomException e) {
			throw new DicomNetworkException("Receiving failed: " + e.getMessage(), e);
		}
	}

	private void readPDataPDU() throws IOException, DicomNetworkException {
		if (closed) {
			throw new DicomNetworkException("Association closed");
		}
		byte[] pdu = readPDU(in);
		if (pdu[0] == 4) {
			for (int i = 1; i + 6 <= pdu.length;) {
				int length = (pdu[i] & 0xff) << 24 | (pdu[i + 1] & 0xff) << 16 | (pdu[i + 2] & 0xff) << 8 | pdu[i + 3] & 0xff;
				pending.add(Arrays.copyOfRange(pdu, i + 4, i + 4 + length));
				i += 4 + length;
			}
			return;
		}
		if (pdu[0] == 5) {
			out.write(pdu(6, new byte[4]));
			out.flush();
		}
		close();
		handler.setDone(true);
		throw new DicomNetworkException(pdu[0] == 5 ? "Association released by peer" : pdu[0] == 7 ? "Association aborted by peer"
				: "Unexpected PDU type " + pdu[0]);
	}

	// ---- release and abort

	public void release() throws DicomNetworkException {
		if (closed) {
			return;
		}
		try {
			out.write(pdu(5, new byte[4]));
			out.flush();
			while (true) {
				byte[] pdu = readPDU(in);
				if (pdu[0] == 5) {
					out.write(pdu(6, new byte[4]));
					out.flush();
				} else if (pdu[0] == 6 || pdu[0] == 7) {
					break;
				}
			}
		} catch (IOException e) {
			throw new DicomNetworkException("Release failed: " + e.getMessage(), e);
		} finally {
			close();
		}
	}

	public void abort() throws DicomNetworkException {
		if (!closed) {
			try {
				out.write(pdu(7, new byte[4]));
				out.flush();
			} catch (IOException e) {
				// the connection is closed below anyway
			}
			close();
		}
	}

	private void close() {
		closed = true;
		closeQuietly(socket);
	}
}
