/*
 * Reads and writes DICOM image files: loading gives a CDecodedImage (or the labels of a
 * segmentation) and keeps the attribute list; saving writes a 2D image as one file and a volume as
 * one Enhanced CT file or one CT file per slice. Static helpers create, store and finish the DICOM
 * activity records; one shared progress monitor reports long loads and saves.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.NumericAttribute;
import com.lansazo.dicom.OtherByteAttribute;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.StringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.utils.RxDBLogWriter;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import ralradex.iserver.IRomexisProxy;
import ralradex.tools.RxLogWriter;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.pmdicom.StorageMsgIn;
import valroro.pmdicom.StorageMsgOut;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;

public class DcmImage implements IDicomServices {

	/** Activity status: running, and the two finished states passed to updateActivityFinished. */
	public static final int ACTIVITY_RUNNING = 1;
	public static final int ACTIVITY_SUCCEEDED = 8;
	public static final int ACTIVITY_FAILED = 9;

	private static ProgressMonitor m_ProgressMonitor;

	/** Read only the header (everything before the pixel data). */
	private final boolean m_OnlyHeader;
	private AttributeList m_AttributeList;
	private CDecodedImage m_CDImage;
	private short[] m_Segmentation;

	public DcmImage() {
		this(false);
	}

	/**
	 * @param onlyHeader read files without their pixel data
	 */
	public DcmImage(boolean onlyHeader) {
		m_OnlyHeader = onlyHeader;
	}

	public static synchronized ProgressMonitor getProgressMonitor() {
		return m_ProgressMonitor;
	}

	/** Sets the monitor loads and saves report to; null reports nowhere. */
	public static synchronized void setProgressMonitor(ProgressMonitor pm) {
		m_ProgressMonitor = pm;
	}

	/** Closes the shared progress monitor and clears it. */
	public static synchronized void closeProgressMonitor() {
		final ProgressMonitor pm = m_ProgressMonitor;
		m_ProgressMonitor = null;
		if (pm != null)
			SwingUtilities.invokeLater(pm::close);
	}

	private static void progress(ProgressMonitor pm, int value) {
		if (pm != null)
			SwingUtilities.invokeLater(() -> pm.setProgress(value));
	}

	public AttributeList getAttributeList() {
		return m_AttributeList;
	}

	public CDecodedImage getCDImage() {
		return m_CDImage;
	}

	public void setCDImage(CDecodedImage cdimage) {
		m_CDImage = cdimage;
	}

	/** The voxel labels of the segmentation read by loadFile(file, true), frame after frame. */
	public short[] getSegmentationAsShortArray() {
		return m_Segmentation;
	}

	/**
	 * Loads an image file.
	 *
	 * @return true when the file's pixel data was stored compressed
	 */
	public boolean loadFile(File file) throws Exception {
		return loadFile(file, false);
	}

	/**
	 * Loads a file; with segmentation the file is read as a segmentation object, whose labels
	 * are then given by getSegmentationAsShortArray.
	 *
	 * @return true when the file's pixel data was stored compressed
	 */
	public boolean loadFile(File file, boolean segmentation) throws Exception {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return load(in, segmentation, null);
		}
	}

	/** Loads an image from the bytes of a DICOM file, which become the image's data. */
	public boolean loadImage(byte[] data) throws Exception {
		return load(new ByteArrayInputStream(data), false, data);
	}

	private boolean load(InputStream in, boolean segmentation, byte[] arrImage) throws Exception {
		ProgressMonitor pm = getProgressMonitor();
		m_CDImage = null;
		m_Segmentation = null;
		DicomInputStream din = new DicomInputStream(in);
		AttributeList list = new AttributeList();
		if (m_OnlyHeader)
			list.read(din, TagFromName.PixelData);
		else
			list.read(din);
		m_AttributeList = list;
		progress(pm, 40);
		String ts = Attribute.getSingleStringValueOrNull(list, TagFromName.TransferSyntaxUID);
		boolean compressed = ts != null && !ts.equals(TransferSyntax.ImplicitVRLittleEndian)
				&& !ts.equals(TransferSyntax.ExplicitVRLittleEndian) && !ts.equals(TransferSyntax.ExplicitVRBigEndian);
		String sopClass = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SOPClassUID);
		if (segmentation) {
			m_Segmentation = readSegmentation(list);
		} else if (PMEncapsulatedSTLIOD.isEncapsulatedModel(sopClass)) {
			m_CDImage = PMEncapsulatedSTLIOD.cdimageFromAttribList(list);
		} else {
			m_CDImage = StorageMsgIn.cdimageFromAttribList(list, arrImage, m_OnlyHeader);
		}
		progress(pm, 90);
		return compressed;
	}

	/** The frames of a segmentation as labels: bit-packed frames give 0 and 1. */
	private static short[] readSegmentation(AttributeList list) throws DicomException {
		int rows = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
		int cols = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
		int frames = Math.max(1, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1));
		int bits = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 1);
		Attribute pixels = list.get(TagFromName.PixelData);
		if (pixels == null || rows <= 0 || cols <= 0)
			throw new DicomException("No segmentation frames in the data set");
		byte[] b = pixels.getByteValues();
		int n = rows * cols * frames;
		short[] out = new short[n];
		for (int i = 0; i < n; i++) {
			if (bits == 1) {
				// frames follow each other without padding, least significant bit first
				out[i] = (short) ((b[i >> 3] >> (i & 7)) & 1);
			} else if (bits == 8) {
				out[i] = (short) (b[i] & 0xff);
			} else {
				out[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] & 0xff) << 8);
			}
		}
		return out;
	}

	/**
	 * Saves an image, see the full form; the image is not anonymized and written as instance 1.
	 */
	public static LinkedList<String> saveImage(String aeTitle, CPatient patient, CDecodedImage image, boolean useProcessedImage,
			boolean enhancedCT, CStudy study, String pathName, ProgressMonitor pm, boolean sendAnnotations, boolean sendLUT,
			String[] forcedSOPClasses, String[] forcedModalities, int compressMode) throws Exception {
		return saveImage(aeTitle, patient, image, useProcessedImage, enhancedCT, study, pathName, pm, true, sendAnnotations, false, 1,
				false, sendLUT, forcedSOPClasses, forcedModalities, null, compressMode, null);
	}

	/**
	 * Saves an image without window values, see the full form.
	 */
	public static LinkedList<String> saveImage(String aeTitle, CPatient patient, CDecodedImage image, boolean useProcessedImage,
			boolean enhancedCT, CStudy study, String pathName, ProgressMonitor pm, boolean sendAnnotations, boolean anonymize,
			int instanceNumber, boolean anonymizeNameOnly, String[] forcedSOPClasses, String[] forcedModalities, int compressMode)
			throws Exception {
		return saveImage(aeTitle, patient, image, useProcessedImage, enhancedCT, study, pathName, pm, true, sendAnnotations, anonymize,
				instanceNumber, anonymizeNameOnly, false, forcedSOPClasses, forcedModalities, null, compressMode, null);
	}

	/**
	 * Writes an image as DICOM file(s).
	 *
	 * @param aeTitle           the writing application entity
	 * @param useProcessedImage write the processed image (with its filters, rotation and crop)
	 *                          instead of the original
	 * @param enhancedCT        write a volume as one Enhanced CT file instead of one file per slice
	 * @param pathName          the file to write; slices go to files named after it with the slice
	 *                          number added, a volume of one slice to the file itself
	 * @param pm                progress monitor for the slices, may be null
	 * @param sendRotatedImage  write a 2D image as it is shown (rotated and mirrored); otherwise
	 *                          the original orientation is written
	 * @param sendAnnotations   the AE's option to receive annotations; they are not burnt into the
	 *                          pixels but travel in the private image content block
	 * @param anonymize         replace the patient's identity
	 * @param instanceNumber    instance number of the (first) image written
	 * @param anonymizeNameOnly replace only the patient's name
	 * @param sendLUT           write the window (VOI LUT) the image is shown with
	 * @param params            storage parameters of a send, may be null
	 * @param compressMode      above 0 the data set is written deflate-compressed (lossless)
	 * @param imagingProxy      proxy for the log entry, may be null
	 * @return the names of the files written
	 */
	public static LinkedList<String> saveImage(String aeTitle, CPatient patient, CDecodedImage image, boolean useProcessedImage,
			boolean enhancedCT, CStudy study, String pathName, ProgressMonitor pm, boolean sendRotatedImage, boolean sendAnnotations,
			boolean anonymize, int instanceNumber, boolean anonymizeNameOnly, boolean sendLUT, String[] forcedSOPClasses,
			String[] forcedModalities, StorageParameters params, int compressMode, IImagingProxy imagingProxy) throws Exception {
		CImage cimage = image.getCImage();
		String ts = compressMode > 0 ? TransferSyntax.DeflatedExplicitVRLittleEndian : TransferSyntax.ExplicitVRLittleEndian;
		LinkedList<String> files = new LinkedList<>();
		RawImage raw = cimage.getRawImage();
		int first = Math.max(1, instanceNumber);

		if (cimage.getImageType() == 8) {
			byte[] model = PMEncapsulatedSTLIOD.createSTLBytes(cimage);
			AttributeList[] lists = PMEncapsulatedSTLIOD.getAttributeLists(patient, null, null, study, cimage, anonymize, null,
					"model/stl", model);
			write(lists[0], pathName, ts);
			files.add(pathName);
		} else if (raw != null && raw.getNumFrames() > 0) {
			int frames = raw.getNumFrames();
			if (enhancedCT) {
				AttributeList list = StorageMsgOut.createAttributeList(aeTitle, patient, cimage, study, anonymize, anonymizeNameOnly,
						forcedModalities, 0, first);
				StorageMsgOut.setSopClassUID(cimage, 0, forcedSOPClasses, list);
				addVolumePixels(list, cimage, raw, -1, sendLUT);
				write(list, pathName, ts);
				files.add(pathName);
				progress(pm, 100);
			} else {
				for (int f = 0; f < frames; f++) {
					if (pm != null && pm.isCanceled())
						throw new InterruptedException("DICOM export cancelled");
					AttributeList list = StorageMsgOut.createAttributeList(aeTitle, patient, cimage, study, anonymize,
							anonymizeNameOnly, forcedModalities, f + 1, first + f);
					StorageMsgOut.setSopClassUID(cimage, frames, forcedSOPClasses, list);
					addVolumePixels(list, cimage, raw, f, sendLUT);
					// a single slice goes to pathName itself, which the one-file send reads
					String name = frames == 1 ? pathName : sliceFileName(pathName, f + 1, frames);
					write(list, name, ts);
					files.add(name);
					progress(pm, (f + 1) * 100 / frames);
				}
			}
		} else {
			BufferedImage bi;
			if (useProcessedImage && sendRotatedImage) {
				bi = image.getImage();
			} else {
				bi = image.getOrigImage();
				if (bi == null) {
					image.decode(false);
					bi = image.getOrigImage();
				}
			}
			if (bi == null)
				throw new DicomException("The image has no pixel data to write");
			AttributeList list = StorageMsgOut.createAttributeList(aeTitle, patient, cimage, study, anonymize, anonymizeNameOnly,
					forcedModalities, -1, first);
			StorageMsgOut.setSopClassUID(cimage, -1, forcedSOPClasses, list);
			add2DPixels(list, cimage, bi);
			if (sendLUT && image.m_WindowWidth > 0) {
				putNumber(list, TagFromName.WindowCenter, image.m_WindowCenter);
				putNumber(list, TagFromName.WindowWidth, image.m_WindowWidth);
			}
			write(list, pathName, ts);
			files.add(pathName);
		}
		if (imagingProxy != null) {
			RxDBLogWriter.writeLogMsg(imagingProxy, "Wrote " + files.size() + " DICOM file(s) of image " + cimage.getImageID() + ".", 1,
					0, cimage.getStringAttrib(4));
		}
		return files;
	}

	@Override
	public LinkedList<String> saveImageDicom(IImagingProxy imgproxy, String ae, CPatient patient, CDecodedImage cdimage,
			boolean useProcessedImage, boolean enhancedCT, CStudy study, String pathName, ProgressMonitor pmonitor,
			boolean sendAnnotations, boolean anonymize, int instanceNumber, boolean anonymizeNameOnly, boolean sendLUT,
			String[] forcedSOPClasses, String[] forcedModalities, int compressMode) {
		try {
			return saveImage(ae, patient, cdimage, useProcessedImage, enhancedCT, study, pathName, pmonitor, true, sendAnnotations,
					anonymize, instanceNumber, anonymizeNameOnly, sendLUT, forcedSOPClasses, forcedModalities, null, compressMode, imgproxy);
		} catch (Exception e) {
			RxLogWriter.LOG.error("DcmImage:saveImageDicom: writing " + pathName + " failed", e);
			return new LinkedList<>();
		}
	}

	/** Slice file names: name_0001.dcm for name.dcm, otherwise name_0001. */
	private static String sliceFileName(String pathName, int slice, int slices) {
		String number = String.format("%0" + Math.max(4, Integer.toString(slices).length()) + "d", slice);
		int dot = pathName.lastIndexOf('.');
		if (dot > pathName.lastIndexOf(File.separatorChar) && pathName.substring(dot).equalsIgnoreCase(".dcm"))
			return pathName.substring(0, dot) + "_" + number + pathName.substring(dot);
		return pathName + "_" + number;
	}

	private static void write(AttributeList list, String fileName, String transferSyntax) throws Exception {
		try (OutputStream out = new FileOutputStream(fileName)) {
			list.write(out, transferSyntax, true, true);
		}
	}

	/**
	 * Pixel data of a 2D image: 8 bit gray, 16 bit gray or 8 bit RGB, with the imager pixel
	 * spacing and, for calibrated images, the calibrated pixel spacing.
	 */
	private static void add2DPixels(AttributeList list, CImage cimage, BufferedImage bi) {
		Raster r = bi.getRaster();
		int w = bi.getWidth();
		int h = bi.getHeight();
		int bands = r.getNumBands();
		int bits = r.getSampleModel().getSampleSize(0);
		byte[] data;
		int samples = 1;
		int allocated = 8;
		int stored = 8;
		String photometric = "MONOCHROME2";
		if (bands == 1 && bits > 8) {
			int[] px = r.getSamples(0, 0, w, h, 0, (int[]) null);
			data = new byte[px.length * 2];
			int max = 0;
			for (int i = 0; i < px.length; i++) {
				int v = Math.min(0xffff, Math.max(0, px[i]));
				max = Math.max(max, v);
				data[2 * i] = (byte) v;
				data[2 * i + 1] = (byte) (v >> 8);
			}
			allocated = 16;
			int depth = cimage.getImageInfo().getBitDepth();
			stored = Math.max(depth > 8 && depth <= 16 ? depth : 16, 32 - Integer.numberOfLeadingZeros(max));
		} else if (bands == 1) {
			int[] px = r.getSamples(0, 0, w, h, 0, (int[]) null);
			data = new byte[px.length];
			for (int i = 0; i < px.length; i++)
				data[i] = (byte) px[i];
		} else {
			int[] rgb = bi.getRGB(0, 0, w, h, null, 0, w);
			data = new byte[rgb.length * 3];
			for (int i = 0; i < rgb.length; i++) {
				data[3 * i] = (byte) (rgb[i] >> 16);
				data[3 * i + 1] = (byte) (rgb[i] >> 8);
				data[3 * i + 2] = (byte) rgb[i];
			}
			samples = 3;
			photometric = "RGB";
			putNumber16(list, TagFromName.PlanarConfiguration, 0);
		}
		addImagePixelModule(list, w, h, samples, photometric, allocated, stored, data);
		int pixelSize = cimage.getImageInfo().getPixelSize();
		if (pixelSize > 0) {
			String mm = spacing(pixelSize / 1000.0);
			putStrings(list, TagFromName.ImagerPixelSpacing, "DS", mm, mm);
		}
		String calibrated = cimage.getStringAttrib(20);
		if (calibrated != null && !calibrated.isEmpty()) {
			try {
				String mm = spacing(Double.parseDouble(calibrated));
				putStrings(list, TagFromName.PixelSpacing, "DS", mm, mm);
			} catch (NumberFormatException e) {
				RxLogWriter.LOG.debug("DcmImage: calibration not written: " + calibrated);
			}
		}
	}

	/**
	 * Pixel data of a volume (values stored with rescale intercept -1000): one slice with its
	 * position for frame 0 and above, or all slices with the multi-frame functional groups for -1.
	 * Slices are positioned from the top down, the first slice highest.
	 */
	private static void addVolumePixels(AttributeList list, CImage cimage, RawImage raw, int frame, boolean sendLUT) {
		int w = raw.getWidth();
		int h = raw.getHeight();
		int frames = raw.getNumFrames();
		short[][] data16 = raw.getData16();
		double spacing = cimage.getImageInfo().getPixelSize() / 1000.0;
		if (spacing <= 0)
			spacing = 1.0;
		int first = frame < 0 ? 0 : frame;
		int count = frame < 0 ? frames : 1;
		byte[] data = new byte[w * h * 2 * count];
		int o = 0;
		for (int f = first; f < first + count; f++) {
			for (short v : data16[f]) {
				data[o++] = (byte) v;
				data[o++] = (byte) (v >> 8);
			}
		}
		addImagePixelModule(list, w, h, 1, "MONOCHROME2", 16, 16, data);
		String frameOfReference = StorageMsgOut.derivedUID("frame-of-reference." + StorageMsgOut.setSopInstanceUID(cimage, 0, null));
		putString(list, StorageMsgOut.FrameOfReferenceUID, "UI", frameOfReference);
		String mm = spacing(spacing);
		String center = cimage.getStringAttrib(2031);
		String width = cimage.getStringAttrib(2032);
		boolean window = sendLUT || center != null && width != null;
		if (frame >= 0) {
			putString(list, TagFromName.SliceThickness, "DS", mm);
			putStrings(list, TagFromName.PixelSpacing, "DS", mm, mm);
			putStrings(list, TagFromName.ImageOrientationPatient, "DS", "1", "0", "0", "0", "1", "0");
			double z = (frames - 1 - frame) * spacing;
			putStrings(list, TagFromName.ImagePositionPatient, "DS", "0", "0", spacing(z));
			putString(list, TagFromName.SliceLocation, "DS", spacing(z));
			putString(list, TagFromName.RescaleIntercept, "DS", "-1000");
			putString(list, TagFromName.RescaleSlope, "DS", "1");
			if (window && center != null && width != null) {
				putString(list, TagFromName.WindowCenter, "DS", center);
				putString(list, TagFromName.WindowWidth, "DS", width);
			}
			return;
		}
		putString(list, TagFromName.NumberOfFrames, "IS", Integer.toString(frames));
		AttributeList shared = new AttributeList();
		AttributeList measures = new AttributeList();
		putStrings(measures, TagFromName.PixelSpacing, "DS", mm, mm);
		putString(measures, TagFromName.SliceThickness, "DS", mm);
		sequence(shared, TagFromName.PixelMeasuresSequence, measures);
		AttributeList orientation = new AttributeList();
		putStrings(orientation, TagFromName.ImageOrientationPatient, "DS", "1", "0", "0", "0", "1", "0");
		sequence(shared, TagFromName.PlaneOrientationSequence, orientation);
		AttributeList transform = new AttributeList();
		putString(transform, TagFromName.RescaleIntercept, "DS", "-1000");
		putString(transform, TagFromName.RescaleSlope, "DS", "1");
		sequence(shared, TagFromName.PixelValueTransformationSequence, transform);
		if (window && center != null && width != null) {
			AttributeList voi = new AttributeList();
			putString(voi, TagFromName.WindowCenter, "DS", center);
			putString(voi, TagFromName.WindowWidth, "DS", width);
			sequence(shared, TagFromName.FrameVOILUTSequence, voi);
		}
		SequenceAttribute sharedSeq = new SequenceAttribute(TagFromName.SharedFunctionalGroupsSequence);
		sharedSeq.addItem(shared);
		list.put(sharedSeq);
		SequenceAttribute perFrame = new SequenceAttribute(TagFromName.PerFrameFunctionalGroupsSequence);
		for (int f = 0; f < frames; f++) {
			AttributeList position = new AttributeList();
			putStrings(position, TagFromName.ImagePositionPatient, "DS", "0", "0", spacing((frames - 1 - f) * spacing));
			AttributeList item = new AttributeList();
			sequence(item, TagFromName.PlanePositionSequence, position);
			perFrame.addItem(item);
		}
		list.put(perFrame);
	}

	private static void addImagePixelModule(AttributeList list, int w, int h, int samples, String photometric, int allocated,
			int stored, byte[] data) {
		putNumber16(list, TagFromName.SamplesPerPixel, samples);
		putString(list, TagFromName.PhotometricInterpretation, "CS", photometric);
		putNumber16(list, TagFromName.Rows, h);
		putNumber16(list, TagFromName.Columns, w);
		putNumber16(list, TagFromName.BitsAllocated, allocated);
		putNumber16(list, TagFromName.BitsStored, stored);
		putNumber16(list, TagFromName.HighBit, stored - 1);
		putNumber16(list, TagFromName.PixelRepresentation, 0);
		OtherByteAttribute pixels = new OtherByteAttribute(TagFromName.PixelData);
		pixels.setValues(data);
		list.put(pixels);
	}

	private static void sequence(AttributeList list, AttributeTag tag, AttributeList item) {
		SequenceAttribute s = new SequenceAttribute(tag);
		s.addItem(item);
		list.put(s);
	}

	private static void putString(AttributeList list, AttributeTag tag, String vr, String value) {
		putStrings(list, tag, vr, value);
	}

	private static void putStrings(AttributeList list, AttributeTag tag, String vr, String... values) {
		StringAttribute a = new StringAttribute(tag, vr);
		for (String v : values)
			a.addValue(v);
		list.put(a);
	}

	private static void putNumber16(AttributeList list, AttributeTag tag, int value) {
		NumericAttribute a = new NumericAttribute(tag, "US");
		a.addValue(value);
		list.put(a);
	}

	private static void putNumber(AttributeList list, AttributeTag tag, int value) {
		putString(list, tag, "DS", Integer.toString(value));
	}

	/** A decimal string (DS) of at most 16 characters. */
	private static String spacing(double mm) {
		String s = String.format(Locale.ROOT, "%.6f", mm).replaceAll("0+$", "").replaceAll("\\.$", "");
		return s.length() > 16 ? s.substring(0, 16) : s;
	}

	/**
	 * A new activity record of a DICOM operation, in state running.
	 *
	 * @param command          the DICOM command, e.g. "C-STORE"
	 * @param callingAeTitle   our AE title
	 * @param cae              the remote AE
	 * @param host             the host the operation runs from
	 * @param objectID         id of the object the operation started from, 0 for none
	 * @param transferStatus   transfer state of the image (1 new, 7 sent before)
	 * @param cimage           the image sent, or null
	 * @param cpatient         the patient concerned, or null
	 * @param direction        1 outgoing, 2 incoming
	 */
	public static CDicomActivity createDicomActivity(String command, String callingAeTitle, CDicomAe cae, String host, int objectID,
			int transferStatus, CImage cimage, CPatient cpatient, int direction) {
		CDicomActivity activity = new CDicomActivity();
		activity.setAction(command);
		activity.setCallingAeTitle(callingAeTitle);
		if (cae != null) {
			activity.setAeID(cae.getAeID());
			activity.setCalledAeTitle(cae.getAe().getAeTitle());
		}
		activity.setHostName(host);
		activity.setObjectID(objectID);
		activity.setTransferStatus(transferStatus);
		if (cimage != null) {
			activity.setImageID(cimage.getImageID());
			activity.setStudyInstanceUID(cimage.getStringAttrib(4));
		}
		if (cpatient != null)
			activity.setPatientID(cpatient.getPersonID());
		if (PermissionTokenTool.getUser() != null)
			activity.setUserID(PermissionTokenTool.getUser().getPersonID());
		activity.setDirection(direction);
		activity.setStatus(ACTIVITY_RUNNING);
		activity.setStarted(System.currentTimeMillis());
		return activity;
	}

	/**
	 * Stores a new activity through the proxy and gives the stored record; when the proxy cannot
	 * store activities or fails, the activity itself is given back.
	 */
	public static CDicomActivity insertDicomActivity(CDicomActivity activity, IRomexisProxy proxy) {
		try {
			CDicomActivity stored = null;
			if (proxy instanceof IImagingProxy)
				stored = ((IImagingProxy) proxy).insertCDicomActivity(activity);
			else if (proxy instanceof IDicomProxy)
				stored = ((IDicomProxy) proxy).insertCDicomActivity(activity);
			return stored != null ? stored : activity;
		} catch (Exception e) {
			RxLogWriter.LOG.error("DcmImage: storing the DICOM activity failed", e);
			return activity;
		}
	}

	/**
	 * Marks an activity finished with the given status (8 succeeded, 9 failed) and stores it.
	 */
	public static void updateActivityFinished(int status, CDicomActivity activity, IRomexisProxy proxy) {
		if (activity == null)
			return;
		activity.setStatus(status);
		activity.setFinished(System.currentTimeMillis());
		try {
			if (proxy instanceof IImagingProxy)
				((IImagingProxy) proxy).updateCDicomActivity(activity);
			else if (proxy instanceof IDicomProxy)
				((IDicomProxy) proxy).updateCDicomActivity(activity);
		} catch (Exception e) {
			RxLogWriter.LOG.error("DcmImage: updating the DICOM activity failed", e);
		}
	}
}
