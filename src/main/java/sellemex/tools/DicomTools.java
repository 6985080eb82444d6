/*
 * DICOM helpers of the imaging core: new unique identifiers (UIDs) for studies, series and image
 * instances, and the transfer syntaxes the program offers.
 */
package sellemex.tools;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

import sellemex.types.CImage;

public class DicomTools {

	/**
	 * Transfer syntaxes: implicit VR little endian, explicit VR little endian, explicit VR big
	 * endian, JPEG baseline, JPEG extended, JPEG lossless (first order prediction), JPEG-LS
	 * lossless, JPEG 2000 lossless, JPEG 2000, deflated explicit VR little endian.
	 */
	public static final String[] TRANSFER_SYNTAXES = {
			"1.2.840.10008.1.2",
			"1.2.840.10008.1.2.1",
			"1.2.840.10008.1.2.2",
			"1.2.840.10008.1.2.4.50",
			"1.2.840.10008.1.2.4.51",
			"1.2.840.10008.1.2.4.70",
			"1.2.840.10008.1.2.4.80",
			"1.2.840.10008.1.2.4.90",
			"1.2.840.10008.1.2.4.91",
			"1.2.840.10008.1.2.1.99" };

	private static final SecureRandom RANDOM = new SecureRandom();

	private DicomTools() {
	}

	/**
	 * @param number number the UID is made for (a patient id, a slice number ...), mixed into it
	 * @return a new UID in the 2.25 (UUID) arc
	 */
	public static String generateUID(int number) {
		byte[] seed = new byte[20];
		RANDOM.nextBytes(seed);
		ByteBuffer.wrap(seed, 16, 4).putInt(number);
		UUID u = UUID.nameUUIDFromBytes(seed);
		ByteBuffer b = ByteBuffer.allocate(16);
		b.putLong(u.getMostSignificantBits());
		b.putLong(u.getLeastSignificantBits());
		return "2.25." + new BigInteger(1, b.array()).toString();
	}

	/** @return a new SOP instance UID for the image */
	public static String generateImageInstanceUID(CImage cimage) {
		return generateUID(cimage != null ? cimage.getImageID() : 0);
	}
}
