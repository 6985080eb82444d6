/*
 * Turns one image received from the PMII wrapper into unsaved CImages. Frames become 2D images
 * (plate scanner frames intraoral images with their slot traits), the frames of a volume dataset
 * are stacked into one 3D volume, and blobs are kept as they came. The caller adds the patient,
 * user and series information and stores the images.
 */
package renvitec.capture;

import static ralradex.tools.RxLogWriter.LOG;

import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.image.Frame;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.image.PmiiMetadata;
import com.taltalor.pmiiwrapper.image.Proscanner2FrameTraits;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Locale;

import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.tools.IpFile;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;

public class PmiiImageToCImages {

	/** image source of images captured by the program's own devices */
	private static final int SOURCE_DEVICE = 1;
	/** image subtype of plate scanner captures */
	private static final int SUBTYPE_PROSCANNER = 50;
	/** image parameter holding the serial number of the imaging plate */
	private static final int PARAM_PLATE_SERIAL_NO = 500;
	/** image attribute holding the image comment */
	private static final int ATTR_COMMENT = 2;

	private PmiiImageToCImages() {
	}

	/**
	 * @param pmiiImage the received image with the data of its frames
	 * @param module3D the 3D module the volumes are stored through; without it no volume is built
	 * @return the images, empty for an unknown kind; frames that cannot be read are left out
	 */
	public static ArrayList<CImage> buildCimages(PmiiImage pmiiImage, I3DImagingServices module3D) {
		ArrayList<CImage> cimages = new ArrayList<CImage>();
		Dataset dataset = pmiiImage.getDataset();
		if (dataset.getImageKind() == null || dataset.frames == null) {
			LOG.warn("PmiiImageToCImages: dataset of unknown kind '" + dataset.kind + "' skipped");
			return cimages;
		}
		switch (dataset.getImageKind()) {
		case FRAME:
			for (int ii = 0; ii < dataset.frames.size(); ii++) {
				CImage cimage = buildFrameImage(dataset.frames.get(ii), pmiiImage.getAllFrames().get(ii));
				if (cimage != null)
					cimages.add(cimage);
			}
			break;
		case VOLUME:
			if (module3D != null) {
				CImage cimage = buildVolumeImage(dataset, pmiiImage.getAllFrames());
				if (cimage != null)
					cimages.add(cimage);
			}
			break;
		case BLOB:
			for (int ii = 0; ii < dataset.frames.size(); ii++)
				cimages.add(buildBlobImage(dataset.frames.get(ii), pmiiImage.getAllFrames().get(ii)));
			break;
		}
		return cimages;
	}

	/** A 2D image: raw pixels are encoded as TIFF, encoded data is kept as it is. */
	private static CImage buildFrameImage(Frame frame, byte[] data) {
		ImageInfo imageInfo = newImageInfo();
		byte[] arr;
		if (isRaw(frame)) {
			BufferedImage image = rawToImage(frame, data);
			if (image == null)
				return null;
			try {
				arr = IpFile.writeImageToArray(image, "tif", 1.0f, 0);
			} catch (Exception e) {
				LOG.error("PmiiImageToCImages: frame " + frame.index + " could not be encoded", e);
				return null;
			}
			imageInfo.setImageFormat("tif");
			imageInfo.setBitDepth(image.getType() == BufferedImage.TYPE_USHORT_GRAY ? 16
					: image.getType() == BufferedImage.TYPE_BYTE_GRAY ? 8 : 24);
		} else {
			arr = data;
			imageInfo.setImageFormat(frame.imageFormat.toLowerCase(Locale.ROOT));
		}
		imageInfo.setImageSize(arr.length);

		int type = frameImageType(frame);
		imageInfo.setImageType(type);
		// images of a type that is stored as DICOM are converted before they are inserted
		if (RxSettings.getGN(formatSettingKey(frame, type), 0) == 4)
			imageInfo.setImageFormat("dcm");

		CImage cimage = new CImage(imageInfo, arr);
		if (frame.metadata != null)
			addExposure(cimage, frame.metadata.kv, frame.metadata.ma, frame.metadata.exposureTimeMs, frame.metadata.dap);
		if (frame.proscanner2FrameTraits != null)
			addPlateTraits(cimage, frame.proscanner2FrameTraits);
		return cimage;
	}

	/** The frames of the dataset, each holding one or more slices, stacked into one volume. */
	private static CImage buildVolumeImage(Dataset dataset, ArrayList<byte[]> frames) {
		ArrayList<short[]> slices = new ArrayList<short[]>();
		int width = 0, height = 0;
		for (int ii = 0; ii < dataset.frames.size(); ii++) {
			Frame frame = dataset.frames.get(ii);
			byte[] data = frames.get(ii);
			if (!isRaw(frame)) {
				LOG.warn("PmiiImageToCImages: volume frame of format " + frame.imageFormat + " skipped");
				continue;
			}
			if (slices.isEmpty()) {
				width = frame.width;
				height = frame.height;
			} else if (frame.width != width || frame.height != height) {
				LOG.warn("PmiiImageToCImages: volume frame " + frame.index + " of another size skipped");
				continue;
			}
			int bytes = bytesPerSample(frame.datatype);
			int sliceSize = width * height;
			if (bytes != 1 && bytes != 2 || sliceSize <= 0)
				continue;
			for (int offset = 0; offset + sliceSize * bytes <= data.length; offset += sliceSize * bytes) {
				short[] slice = new short[sliceSize];
				for (int jj = 0; jj < sliceSize; jj++) {
					int pos = offset + jj * bytes;
					slice[jj] = bytes == 1 ? (short) (data[pos] & 0xff) : (short) ((data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8);
				}
				slices.add(slice);
			}
		}
		if (slices.isEmpty())
			return null;

		ImageInfo imageInfo = newImageInfo();
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);
		imageInfo.setBitDepth(16);
		imageInfo.setImageFormat("dcm");
		CImage cimage = new CImage(imageInfo, null);
		cimage.setRawImage(new RawImage(width, height, slices.size(), slices.toArray(new short[0][]), null));
		PmiiMetadata metadata = dataset.frames.get(0).metadata;
		if (metadata != null) {
			if (metadata.reconstructionConfig != null && metadata.reconstructionConfig.voxelSizeMm > 0)
				imageInfo.setPixelSize((int) Math.round(metadata.reconstructionConfig.voxelSizeMm * 1000.0));
			addExposure(cimage, metadata.kv, metadata.ma, metadata.exposureTimeMs, metadata.dap);
		}
		return cimage;
	}

	/** Other data as it came: 3D models as models, anything else as an attachment. */
	private static CImage buildBlobImage(Frame frame, byte[] data) {
		ImageInfo imageInfo = newImageInfo();
		String format = frame.imageFormat != null ? frame.imageFormat.toLowerCase(Locale.ROOT) : "";
		imageInfo.setImageFormat(format);
		imageInfo.setImageType(format.equals("obj") || format.equals("stl") || format.equals("ply") ? 8 : 9);
		imageInfo.setImageSize(data.length);
		return new CImage(imageInfo, data);
	}

	private static ImageInfo newImageInfo() {
		ImageInfo imageInfo = new ImageInfo();
		int date = RxTimeTools.getDateInt();
		int time = RxTimeTools.getTimeInt();
		imageInfo.setImageDate(date);
		imageInfo.setImageTime(time);
		imageInfo.setUpdatedDate(date);
		imageInfo.setUpdatedTime(time);
		imageInfo.setImageSource(SOURCE_DEVICE);
		return imageInfo;
	}

	private static boolean isRaw(Frame frame) {
		return frame.imageFormat == null || frame.imageFormat.isEmpty() || frame.imageFormat.equalsIgnoreCase("raw");
	}

	/** 1 for 8-bit, 2 for 16-bit, 3 for RGB samples, 0 for types not known. */
	private static int bytesPerSample(String datatype) {
		String t = datatype != null ? datatype.toLowerCase(Locale.ROOT) : "uint16";
		if (t.equals("uint8"))
			return 1;
		if (t.equals("uint16") || t.equals("int16"))
			return 2;
		if (t.equals("rgb8") || t.equals("rgb"))
			return 3;
		return 0;
	}

	/** Raw samples, 16-bit ones low byte first, as a gray or RGB image; null when they do not fit. */
	private static BufferedImage rawToImage(Frame frame, byte[] data) {
		int bytes = bytesPerSample(frame.datatype);
		int size = frame.width * frame.height;
		if (bytes == 0 || size <= 0 || data == null || data.length < size * bytes) {
			LOG.warn("PmiiImageToCImages: raw frame " + frame.index + " (" + frame.datatype + ", " + frame.width + "x"
					+ frame.height + ") cannot be read");
			return null;
		}
		if (bytes == 2) {
			BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_USHORT_GRAY);
			short[] pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
			for (int ii = 0; ii < size; ii++)
				pixels[ii] = (short) ((data[2 * ii] & 0xff) | (data[2 * ii + 1] & 0xff) << 8);
			return image;
		}
		if (bytes == 1) {
			BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_BYTE_GRAY);
			System.arraycopy(data, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, size);
			return image;
		}
		BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
		for (int ii = 0; ii < size; ii++)
			image.setRGB(ii % frame.width, ii / frame.width,
					(data[3 * ii] & 0xff) << 16 | (data[3 * ii + 1] & 0xff) << 8 | (data[3 * ii + 2] & 0xff));
		return image;
	}

	/**
	 * Plate scanner frames are intraoral, colour frames photos; other frames are named by the
	 * device (cephalometric, intraoral, panoramic) and panoramic when the name tells nothing.
	 */
	private static int frameImageType(Frame frame) {
		if (frame.proscanner2FrameTraits != null)
			return 3;
		if (bytesPerSample(frame.datatype) == 3 && isRaw(frame) || "jpg".equalsIgnoreCase(frame.imageFormat))
			return 4;
		String name = "";
		if (frame.metadata != null)
			name = (frame.metadata.targetName + " " + frame.metadata.mainName).toLowerCase(Locale.ROOT);
		if (name.contains("ceph"))
			return 2;
		if (name.contains("intra"))
			return 3;
		if (name.contains("face") || name.contains("photo"))
			return 4;
		return 1;
	}

	/** The general setting that holds the store format (4 for DICOM) of captures of the type. */
	private static int formatSettingKey(Frame frame, int type) {
		if (frame.proscanner2FrameTraits != null)
			return 222;
		switch (type) {
		case 2:
			return 127;
		case 3:
			return 262;
		default:
			return 112;
		}
	}

	/** Exposure values as the image attributes; values the device did not give are left out. */
	private static void addExposure(CImage cimage, double kv, double ma, int exposureTimeMs, double dap) {
		if (kv > 0)
			cimage.replaceAttribute(CImage.ATTR_KV, kv);
		if (ma > 0)
			cimage.replaceAttribute(CImage.ATTR_MA, ma);
		if (exposureTimeMs > 0)
			cimage.replaceAttribute(CImage.ATTR_EXPOSURE_TIME, exposureTimeMs / 1000.0);
		if (dap > 0)
			cimage.replaceAttribute(CImage.ATTR_DAP, dap);
	}

	/** Orientation, exposure, comment, plate and teeth of a plate scanner frame. */
	private static void addPlateTraits(CImage cimage, Proscanner2FrameTraits traits) {
		ImageInfo imageInfo = cimage.getImageInfo();
		imageInfo.setImageSubType(SUBTYPE_PROSCANNER);
		imageInfo.setRotationAngle((int) Math.round(traits.rotationAngleDegree));
		imageInfo.setIsMirrored(traits.mirrorYaxis ? 1 : 0);
		addExposure(cimage, traits.kv, traits.ma, traits.exposureTimeMs, traits.dap);
		if (traits.comment != null && !traits.comment.isEmpty())
			cimage.replaceAttribute(ATTR_COMMENT, traits.comment);
		if (traits.plateSerialNo != null && !traits.plateSerialNo.isEmpty()) {
			ImageParam param = new ImageParam();
			param.setParamNumber(PARAM_PLATE_SERIAL_NO);
			param.setStringValue(traits.plateSerialNo);
			cimage.addImageParam(param);
		}
		// FDI numbers of permanent teeth go to the tooth mask, those of primary teeth to the child mask
		int mask = 0, childMask = 0;
		for (Integer tooth : traits.teeth) {
			int index = ToothMask.toothIndexFDI(String.valueOf(tooth), false);
			if (index >= 0) {
				mask |= ToothMask.makeToothMask(index);
			} else {
				index = ToothMask.toothIndexFDI(String.valueOf(tooth), true);
				if (index >= 0)
					childMask |= ToothMask.makeToothMask(index);
			}
		}
		imageInfo.setToothMask(mask);
		imageInfo.setToothMaskChild(childMask);
	}
}
