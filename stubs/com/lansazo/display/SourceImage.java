/*
 * Stand-in for the outside DICOM toolkit's SourceImage: turns the native pixel data of an
 * attribute list into one BufferedImage per frame (8 bit gray, 16 bit gray as stored values, or
 * 8 bit RGB interleaved or planar; none for a list read without its pixel data) and gives the
 * modality transform of the list.
 */
package com.lansazo.display;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.ModalityTransform;
import com.lansazo.dicom.TagFromName;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SourceImage {

	private final BufferedImage[] images;
	private final ModalityTransform modalityTransform;

	public SourceImage(AttributeList list) throws DicomException {
		int rows = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
		int columns = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
		int samples = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel, 1);
		int bits = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 8);
		int frames = Math.max(1, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1));
		boolean planar = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PlanarConfiguration, 0) == 1;
		Attribute pixelData = list.get(TagFromName.PixelData);
		if (pixelData == null) {
			// a header read without its pixel data: no frames, as the toolkit gives
			images = new BufferedImage[0];
			modalityTransform = new ModalityTransform(list);
			return;
		}
		if (rows <= 0 || columns <= 0) {
			throw new DicomException("No image in the data set");
		}
		if (!(samples == 1 && (bits == 8 || bits == 16) || samples == 3 && bits == 8)) {
			throw new DicomException("Pixel format not supported: " + samples + " samples of " + bits + " bits");
		}
		byte[] bytes = pixelData.getByteValues();
		int pixels = rows * columns;
		int frameSize = pixels * samples * bits / 8;
		if (bytes.length < frameSize * frames) {
			throw new DicomException("Pixel data missing or compressed");
		}
		images = new BufferedImage[frames];
		for (int f = 0; f < frames; f++) {
			int offset = f * frameSize;
			if (bits == 16) {
				images[f] = new BufferedImage(columns, rows, BufferedImage.TYPE_USHORT_GRAY);
				short[] data = ((DataBufferUShort) images[f].getRaster().getDataBuffer()).getData();
				ByteBuffer.wrap(bytes, offset, frameSize).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
			} else if (samples == 1) {
				images[f] = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
				System.arraycopy(bytes, offset, ((DataBufferByte) images[f].getRaster().getDataBuffer()).getData(), 0, pixels);
			} else {
				images[f] = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
				int[] rgb = new int[pixels];
				for (int i = 0; i < pixels; i++) {
					int r = planar ? offset + i : offset + 3 * i;
					int step = planar ? pixels : 1;
					rgb[i] = (bytes[r] & 0xff) << 16 | (bytes[r + step] & 0xff) << 8 | bytes[r + 2 * step] & 0xff;
				}
				images[f].setRGB(0, 0, columns, rows, rgb, 0, columns);
			}
		}
		modalityTransform = new ModalityTransform(list);
	}

	public BufferedImage[] getBufferedImages() {
		return images;
	}

	public ModalityTransform getModalityTransform() {
		return modalityTransform;
	}
}
