/*
 * A picture (mostly a thumbnail) in a form that can be serialized and sent between client and
 * server: the image is kept as PNG bytes and decoded again on request.
 */
package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;

public class TransferImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] m_Png;

	/**
	 * @param image picture to keep; null keeps nothing
	 */
	public TransferImage(BufferedImage image) {
		if (image == null)
			return;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			m_Png = out.toByteArray();
		} catch (IOException e) {
			RxLogWriter.LOG.error(e);
		}
	}

	/** @return a new decoded copy of the picture, or null when there is none */
	public BufferedImage getAsBufferedImage() {
		if (m_Png == null)
			return null;
		try {
			return ImageIO.read(new ByteArrayInputStream(m_Png));
		} catch (IOException e) {
			RxLogWriter.LOG.error(e);
			return null;
		}
	}
}
