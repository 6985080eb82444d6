/*
 * Each test starts a StoragePeer, a storage SCP on the loopback address that answers every C-STORE
 * with one fixed status. It then calls DcmStorageScu.storeImage with an archive AE record pointing
 * at the peer's port. Assertions check what the peer received and parsed, how many connections it
 * accepted, and which activity statuses the recording proxy saw. They also check whether string
 * attribute 102 of the image was set. The peer runs on its own daemon thread, so the lists and
 * counter it fills are thread-safe; stopPeer closes it after each test.
 */
package valroro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.DicomAe;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;

/**
 * Sending images to a DICOM archive (C-STORE) with DcmStorageScu.storeImage, as the send dialog
 * and the automatic storage do, against a small storage peer on 127.0.0.1.
 */
public class DcmStorageScuTest {

	private StoragePeer peer;

	/**
	 * Closing the server socket makes the peer's accept loop end; peer stays null if a test failed
	 * before creating it.
	 */
	@After
	public void stopPeer() throws IOException {
		if (peer != null)
			peer.close();
	}

	@Test
	public void sendsAnImageAndMarksItSentToTheArchive() throws Throwable {
		// Status 0x0000 is success in PS3.7, so every C-STORE is accepted.
		peer = new StoragePeer(0x0000);
		CDecodedImage image = image2D();
		List<Integer> finished = new ArrayList<>();

		// recordingProxy collects the status of every updated activity into finished.
		DcmStorageScu.storeImage(7, patient(), archive(peer, 0), "RXVIEW", image, false, null, null, 0, recordingProxy(finished), 0);

		assertEquals(1, peer.received.size());
		AttributeList got = peer.received.get(0);
		assertEquals("Virtanen^Anna", Attribute.getSingleStringValueOrNull(got, TagFromName.PatientName));
		// The SOP Instance UID the peer received must be the image's string attribute 3.
		assertEquals(image.getCImage().getStringAttrib(3), Attribute.getSingleStringValueOrNull(got, TagFromName.SOPInstanceUID));
		assertArrayEquals(new byte[] { 0, 10, 20, 30, 40, 50 }, got.get(TagFromName.PixelData).getByteValues());
		// After a successful send, attribute 102 holds the archive's AE title.
		assertEquals("ARCHIVE", image.getCImage().getStringAttrib(102));
		assertEquals(Collections.singletonList(DcmImage.ACTIVITY_SUCCEEDED), finished);
	}

	@Test
	public void sendsTheSlicesOfAVolumeOverOneAssociationWhenTheArchiveReusesIt() throws Throwable {
		peer = new StoragePeer(0x0000);

		// Reuse-association setting 1: all slices should travel over a single connection.
		DcmStorageScu.storeImage(7, patient(), archive(peer, 1), "RXVIEW", volume(3), false, null, null, 0, null, 0);

		// The peer counts one association per accepted connection, so 1 means all three C-STOREs
		// shared it.
		assertEquals(1, peer.associations.get());
		assertEquals(3, peer.received.size());
		// The third slice carries InstanceNumber "3", so slices are numbered from 1.
		assertEquals("3", Attribute.getSingleStringValueOrNull(peer.received.get(2), TagFromName.InstanceNumber));
	}

	@Test
	public void sendsAOneSliceVolume() throws Throwable {
		peer = new StoragePeer(0x0000);

		// A volume of a single slice, sent without association reuse.
		DcmStorageScu.storeImage(7, patient(), archive(peer, 0), "RXVIEW", volume(1), false, null, null, 0, null, 0);

		assertEquals(1, peer.received.size());
	}

	@Test
	public void aRefusedImageFailsTheSendAndIsNotMarkedSent() throws Exception {
		peer = new StoragePeer(0xA700); // out of resources
		CDecodedImage image = image2D();
		List<Integer> finished = new ArrayList<>();
		try {
			// The refusal status comes back in the C-STORE-RSP and must make storeImage throw.
			DcmStorageScu.storeImage(7, patient(), archive(peer, 0), "RXVIEW", image, false, null, null, 0, recordingProxy(finished), 0);
			fail("a refused C-STORE must fail the send");
		} catch (Exception expected) {
			// the send dialog shows the failure
		}
		// A refused image keeps attribute 102 unset.
		assertNull(image.getCImage().getStringAttrib(102));
		// The activity is still updated once, with the failed status.
		assertEquals(Collections.singletonList(DcmImage.ACTIVITY_FAILED), finished);
	}

	// ------------------------------------------------------------------ data

	private static CPatient patient() {
		// The external ID is the only field set here that the 2D import test does not set.
		Person p = new Person();
		p.setFirstName("Anna");
		p.setLastName("Virtanen");
		p.setExternalID("P123");
		return new CPatient(p, null);
	}

	/**
	 * A 3 × 2 byte-gray image with samples 0..50; these are the PixelData bytes the first test
	 * expects the peer to receive.
	 */
	private static CDecodedImage image2D() {
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		info.setImageDate(20240115);
		BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		bi.getRaster().setSamples(0, 0, 3, 2, 0, new int[] { 0, 10, 20, 30, 40, 50 });
		CDecodedImage cdi = new CDecodedImage(new CImage(info, null));
		cdi.setImage(bi);
		return cdi;
	}

	/**
	 * A CImage of type 5, subtype 1, in dcm format with 200 µm voxels, holding slices zero-filled
	 * frames of 2 × 2 voxels.
	 */
	private static CDecodedImage volume(int slices) {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(200);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(2, 2, slices, new short[slices][4], null));
		return new CDecodedImage(cimage);
	}

	/** The archive's AE record; attribute 8 is its reuse-association setting. */
	private static CDicomAe archive(StoragePeer peer, int reuseAssociation) {
		DicomAe ae = new DicomAe();
		ae.setAeTitle("ARCHIVE");
		ae.setHostName("127.0.0.1");
		// The peer listens on a free port picked by the system, so the AE record reads it from the
		// socket.
		ae.setPortNumber(peer.server.getLocalPort());
		CDicomAe cae = new CDicomAe(ae, null, null);
		// Sets attribute 8 with replaceAttribute.
		cae.replaceAttribute(8, reuseAssociation);
		return cae;
	}

	/** An imaging proxy that stores activities as they are and notes each finishing status. */
	private static IImagingProxy recordingProxy(List<Integer> finished) {
		// Calls not handled by name get a neutral result: false for boolean, zero for other
		// primitive returns, and null for void and object returns.
		return (IImagingProxy) Proxy.newProxyInstance(IImagingProxy.class.getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(proxy, method, args) -> {
					if (method.getName().equals("insertCDicomActivity"))
						return args[0];
					if (method.getName().equals("updateCDicomActivity"))
						finished.add(((CDicomActivity) args[0]).getStatus());
					Class<?> r = method.getReturnType();
					return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
				});
	}

	// ------------------------------------------------------------------ peer

	/**
	 * A storage SCP on 127.0.0.1 (PS3.8 upper layer, PS3.7 C-STORE): accepts every association,
	 * taking Explicit or else Implicit VR Little Endian, answers each C-STORE with a fixed status
	 * and keeps the data sets it received. Reads time out after 10 s; close ends it.
	 */
	static class StoragePeer implements AutoCloseable {
		/**
		 * Bound to the loopback address; its port goes into the archive record.
		 */
		final ServerSocket server;
		/**
		 * Filled on the peer thread and read on the test thread, hence the synchronized list.
		 */
		final List<AttributeList> received = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Incremented on the peer thread for each accepted connection, read by the tests.
		 */
		final AtomicInteger associations = new AtomicInteger();
		/**
		 * The status written into every C-STORE-RSP.
		 */
		private final int status;

		StoragePeer(int status) throws IOException {
			this.status = status;
			// Port 0 lets the system choose a free port; backlog 5; only loopback connections are
			// accepted.
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			// Without this timeout accept would block for good; with it, the serve loop wakes
			// every 10 s and checks whether the socket was closed.
			server.setSoTimeout(10000);
			Thread t = new Thread(this::serve, "storage peer");
			// A daemon thread cannot keep the JVM alive if a test ends without closing the peer.
			t.setDaemon(true);
			t.start();
		}

		/**
		 * Handles one connection at a time, each as one association. An accept timeout or a
		 * dropped connection only starts the next turn of the loop; close makes accept fail and
		 * isClosed end it.
		 */
		private void serve() {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					s.setSoTimeout(10000);
					associations.incrementAndGet();
					serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
				} catch (IOException e) {
					// closed, timed out or dropped by the caller
				}
			}
		}

		private void serve(DataInputStream in, OutputStream out) throws IOException {
			// The first PDU is taken as the A-ASSOCIATE-RQ; its body is answered with an
			// A-ASSOCIATE-AC (PDU type 2).
			byte[] rq = readPDU(in);
			ByteArrayOutputStream ac = new ByteArrayOutputStream();
			ac.write(rq, 0, 68); // version, called and calling AE titles
			// Item 0x10 names the DICOM application context.
			item(ac, 0x10, ascii("1.2.840.10008.3.1.1.1"));
			// Chosen transfer syntax per presentation context ID; an ID is one byte, so 256 slots
			// cover every ID.
			String[] syntaxes = new String[256];
			// Walks the variable items after the 68-byte fixed part, each a type byte, a reserved
			// byte and a big-endian 16-bit length; only presentation context items (0x20) are
			// answered.
			for (int i = 68; i < rq.length; i += 4 + u16(rq, i + 2)) {
				if ((rq[i] & 0xff) != 0x20)
					continue;
				int id = rq[i + 4] & 0xff;
				// Sub-items start 8 bytes into the context item, after its header, ID and three
				// reserved bytes, and end with the item's length.
				for (int j = i + 8; j < i + 4 + u16(rq, i + 2); j += 4 + u16(rq, j + 2)) {
					String ts = new String(rq, j + 4, u16(rq, j + 2), StandardCharsets.US_ASCII).trim();
					// Only transfer syntax sub-items (0x40) count, and only Explicit or Implicit
					// VR Little Endian. Explicit replaces an earlier choice, Implicit only fills
					// an empty slot. So proposing Implicit then Explicit ends with Explicit.
					if ((rq[j] & 0xff) == 0x40 && (syntaxes[id] == null || ts.equals(TransferSyntax.ExplicitVRLittleEndian))
							&& (ts.equals(TransferSyntax.ExplicitVRLittleEndian) || ts.equals(TransferSyntax.ImplicitVRLittleEndian)))
						syntaxes[id] = ts;
				}
				ByteArrayOutputStream pc = new ByteArrayOutputStream();
				// Result byte 0 accepts the context; 4 rejects it as offering no supported
				// transfer syntax.
				pc.write(new byte[] { (byte) id, 0, (byte) (syntaxes[id] != null ? 0 : 4), 0 });
				// A rejected context still gets a transfer syntax sub-item, here Implicit VR
				// Little Endian.
				item(pc, 0x40, ascii(syntaxes[id] != null ? syntaxes[id] : TransferSyntax.ImplicitVRLittleEndian));
				item(ac, 0x21, pc.toByteArray());
			}
			// The user information item (0x50) holds a maximum length sub-item (0x51).
			item(ac, 0x50, new byte[] { 0x51, 0, 0, 4, 0, 0, 0x40, 0 });
			writePDU(out, 2, ac.toByteArray());
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			while (true) {
				byte[] pdu = readPDU(in);
				// pduType is the type of the PDU readPDU just read, so it must be checked right
				// after each call.
				if (pduType == 5) { // release request
					// A-RELEASE-RP (type 6) has a 4-byte reserved body.
					writePDU(out, 6, new byte[4]);
					return;
				}
				if (pduType != 4) // abort
					return;
				// A P-DATA-TF body holds PDVs, each a 4-byte length followed by the context ID, a
				// control byte and the fragment. The length counts those two bytes, so the
				// fragment has length - 2 bytes.
				for (int i = 0; i < pdu.length; i += 4 + u32(pdu, i)) {
					int id = pdu[i + 4] & 0xff;
					int control = pdu[i + 5];
					((control & 1) != 0 ? command : data).write(pdu, i + 6, u32(pdu, i) - 2);
					if (control == 2) { // last fragment of a data set
						// Command sets are always Implicit VR Little Endian; the data set uses the
						// syntax chosen for its presentation context.
						AttributeList cmd = parse(command.toByteArray(), TransferSyntax.ImplicitVRLittleEndian);
						received.add(parse(data.toByteArray(), syntaxes[id]));
						// Buffers are cleared so the next C-STORE on the same association starts
						// empty.
						command.reset();
						data.reset();
						writePDU(out, 4, pdv(id, response(cmd)));
					}
				}
			}
		}

		/**
		 * Set by readPDU and read by serve straight after; both run only on the peer thread.
		 */
		private int pduType;

		/**
		 * Reads the 6-byte PDU header (type, reserved byte, big-endian 32-bit length) and then
		 * exactly that many body bytes.
		 */
		private byte[] readPDU(DataInputStream in) throws IOException {
			pduType = in.readUnsignedByte();
			in.readUnsignedByte();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			return body;
		}

		/**
		 * Writes the same header layout as readPDU reads; flush sends the PDU at once.
		 */
		private static void writePDU(OutputStream out, int type, byte[] body) throws IOException {
			DataOutputStream d = new DataOutputStream(out);
			d.writeByte(type);
			d.writeByte(0);
			d.writeInt(body.length);
			d.write(body);
			d.flush();
		}

		private static byte[] pdv(int id, byte[] command) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The PDV length counts the context ID and control bytes as well as the command.
			new DataOutputStream(b).writeInt(command.length + 2);
			b.write(id);
			b.write(3); // command, last fragment
			b.write(command);
			return b.toByteArray();
		}

		/** The C-STORE-RSP to a C-STORE-RQ, in Implicit VR Little Endian with its group length. */
		private byte[] response(AttributeList rq) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			element(b, 0x0002, uid(Attribute.getSingleStringValueOrEmptyString(rq, TagFromName.AffectedSOPClassUID)));
			element(b, 0x0100, le16(0x8001));
			element(b, 0x0120, le16(Attribute.getSingleIntegerValueOrDefault(rq, TagFromName.MessageID, 0)));
			element(b, 0x0800, le16(0x0101));
			element(b, 0x0900, le16(status));
			element(b, 0x1000, uid(Attribute.getSingleStringValueOrEmptyString(rq, TagFromName.AffectedSOPInstanceUID)));
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			// The group length element goes first and holds the byte count of the elements after
			// it, as a 4-byte little-endian value; the two high bytes are written as zero.
			element(c, 0x0000, new byte[] { (byte) b.size(), (byte) (b.size() >> 8), 0, 0 });
			b.writeTo(c);
			return c.toByteArray();
		}

		/**
		 * An Implicit VR element of group 0000: group, element number and 32-bit length, all
		 * little-endian, then the value.
		 */
		private static void element(ByteArrayOutputStream b, int element, byte[] value) {
			b.write(0);
			b.write(0);
			b.write(element);
			b.write(element >> 8);
			b.write(value.length);
			b.write(value.length >> 8);
			b.write(0);
			b.write(0);
			b.write(value, 0, value.length);
		}

		private static byte[] le16(int v) {
			return new byte[] { (byte) v, (byte) (v >> 8) };
		}

		private static byte[] uid(String uid) {
			// DICOM values need an even length, so an odd UID gets a trailing NUL.
			return ascii(uid.length() % 2 == 0 ? uid : uid + "\0");
		}

		private static byte[] ascii(String s) {
			return s.getBytes(StandardCharsets.US_ASCII);
		}

		/**
		 * The library's DicomException is wrapped so callers only deal with IOException.
		 */
		private static AttributeList parse(byte[] bytes, String transferSyntax) throws IOException {
			try {
				AttributeList list = new AttributeList();
				list.read(new DicomInputStream(new ByteArrayInputStream(bytes), transferSyntax, false));
				return list;
			} catch (com.lansazo.dicom.DicomException e) {
				throw new IOException(e);
			}
		}

		/**
		 * An association item header: type, reserved byte and big-endian 16-bit length; only the
		 * low 16 bits of the length are written.
		 */
		private static void item(ByteArrayOutputStream b, int type, byte[] value) throws IOException {
			b.write(new byte[] { (byte) type, 0, (byte) (value.length >> 8), (byte) value.length });
			b.write(value);
		}

		private static int u16(byte[] b, int i) {
			// Big-endian 16-bit read, the byte order of PDU and item length fields.
			return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
		}

		private static int u32(byte[] b, int i) {
			// Big-endian 32-bit read, used for PDV lengths.
			return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff;
		}

		@Override
		public void close() throws IOException {
			// Closing the socket makes a pending accept throw, so the serve loop ends.
			server.close();
		}
	}
}
