/*
 * Reading and writing of image files: decoding image data of a given format (DICOM included), and
 * encoding images as JPEG (with a quality), PNG, BMP, GIF or TIFF with the resolution (dots per
 * inch) stored in the file where the format has a place for it.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;

public class IpFile {

	private IpFile() {
	}

	/**
	 * @param format format of the data (e.g. "jpg", "png"), used only as a hint; DICOM data
	 *               ("dcm", or a Part 10 file) are read as the DICOM import reads them
	 * @return the decoded image
	 * @throws IOException if no reader can decode the data
	 */
	public static BufferedImage readAsBufferedImage(byte[] data, String format) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null && ("dcm".equalsIgnoreCase(format) || isDicomFile(data)))
			image = readDicom(data);
		if (image == null)
			throw new IOException("Cannot decode image data" + (format != null ? " of format " + format : ""));
		return image;
	}

	/** Whether the data start as a DICOM Part 10 file: a 128 byte preamble and "DICM". */
	private static boolean isDicomFile(byte[] data) {
		return data.length > 132 && data[128] == 'D' && data[129] == 'I' && data[130] == 'C' && data[131] == 'M';
	}

	/** The 2D image of DICOM data, or null when they hold none (e.g. a volume). */
	private static BufferedImage readDicom(byte[] data) throws IOException {
		try {
			DcmImage dcm = new DcmImage();
			dcm.loadImage(data);
			return dcm.getCDImage() != null ? dcm.getCDImage().getOrigImage() : null;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot decode DICOM image data: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the image to a file.
	 * @param colorContent 0 to store the image as gray, otherwise as it is
	 * @param quality JPEG quality 0..1
	 * @param readOnly true to make the file read only
	 * @param dpi resolution stored in the file, 0 for none
	 */
	public static void writeImage(BufferedImage image, String fileName, int colorContent, float quality, boolean readOnly,
			int dpi) throws IOException {
		if (colorContent == 0 && image.getRaster().getNumBands() > 1) {
			BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			gray.getGraphics().drawImage(image, 0, 0, null);
			image = gray;
		}
		String ext = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : "png";
		FileTools.writeByteArr(fileName, writeImageToArray(image, ext, quality, dpi), false);
		if (readOnly && !new File(fileName).setReadOnly())
			RxLogWriter.LOG.debug("IpFile: could not make " + fileName + " read only");
	}

	/**
	 * @param format jpg, png, bmp, gif or tif
	 * @param quality JPEG quality 0..1
	 * @param dpi resolution stored in JPEG and PNG files, 0 for none
	 * @return the encoded image
	 */
	public static byte[] writeImageToArray(BufferedImage image, String format, float quality, int dpi) throws IOException {
		String f = format.toLowerCase(Locale.ROOT);
		boolean jpeg = f.equals("jpg") || f.equals("jpeg");
		if (!jpeg && !f.equals("png") || image.getColorModel().hasAlpha() && jpeg)
			return ImageTools.getImageAsByteArr(image, f);
		Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(jpeg ? "jpeg" : "png");
		if (!it.hasNext())
			return ImageTools.getImageAsByteArr(image, f);
		ImageWriter writer = it.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (jpeg) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
		}
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
		if (dpi > 0)
			setDpi(meta, dpi, jpeg);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, meta), param);
		} finally {
			writer.dispose();
		}
		return bos.toByteArray();
	}

	private static void setDpi(IIOMetadata meta, int dpi, boolean jpeg) {
		try {
			if (jpeg) {
				String fmt = "javax_imageio_jpeg_image_1.0";
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(fmt);
				IIOMetadataNode jfif = (IIOMetadataNode) root.getElementsByTagName("app0JFIF").item(0);
				if (jfif == null)
					return;
				jfif.setAttribute("resUnits", "1");
				jfif.setAttribute("Xdensity", String.valueOf(dpi));
				jfif.setAttribute("Ydensity", String.valueOf(dpi));
				meta.mergeTree(fmt, root);
			} else {
				String dotsPerMeter = String.valueOf(Math.round(dpi / 0.0254));
				IIOMetadataNode phys = new IIOMetadataNode("pHYs");
				phys.setAttribute("pixelsPerUnitXAxis", dotsPerMeter);
				phys.setAttribute("pixelsPerUnitYAxis", dotsPerMeter);
				phys.setAttribute("unitSpecifier", "meter");
				IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
				root.appendChild(phys);
				meta.mergeTree("javax_imageio_png_1.0", root);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.debug("IpFile: resolution not stored: " + e);
		}
	}
}
