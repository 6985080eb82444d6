/*
 * Surface models (images of type 8) as DICOM encapsulated documents: builds the STL or PLY bytes
 * of a model's mesh, the data set that carries them (Encapsulated STL, or Raw Data for other
 * formats) and reads such a data set back into an image. It also makes sure a model has the
 * study, series and instance UIDs its DICOM form needs.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.NumericAttribute;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.TagFromName;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;

public class PMEncapsulatedSTLIOD {

	static final AttributeTag DocumentTitle = new AttributeTag(0x0042, 0x0010);
	static final AttributeTag EncapsulatedDocument = new AttributeTag(0x0042, 0x0011);
	static final AttributeTag MIMETypeOfEncapsulatedDocument = new AttributeTag(0x0042, 0x0012);
	static final AttributeTag EncapsulatedDocumentLength = new AttributeTag(0x0042, 0x0015);
	static final AttributeTag BurnedInAnnotation = new AttributeTag(0x0028, 0x0301);

	/** Image attributes holding the study, series and SOP instance UIDs. */
	private static final int[] UID_ATTRIBS = { 4, 16, 3 };

	private PMEncapsulatedSTLIOD() {
	}

	/** True for a model image whose mesh can be written as an encapsulated document. */
	public static boolean isDICOMSupportedSurfaceObj(CImage cimage) {
		CSurfaceOverlay cso = firstOverlay(cimage);
		return cimage != null && cimage.getImageType() == 8 && cso != null && cso.getVerticesAsPoint3f() != null
				&& cso.getAllIndices() != null;
	}

	/** True for the SOP classes this class writes for models. */
	public static boolean isEncapsulatedModel(String sopClassUID) {
		return SOPClass.EncapsulatedSTLStorage.equals(sopClassUID) || DcmConstants.UID_SOP_EncapsulatedOBJStorage.equals(sopClassUID);
	}

	/** Binary STL of the model's mesh, or null when the model has no mesh or writing fails. */
	public static byte[] createSTLBytes(CImage cimage) {
		CSurfaceOverlay cso = firstOverlay(cimage);
		if (cso == null)
			return null;
		try {
			return StlFileWriter.writeSTLtoBytes(cso.getVerticesAsPoint3f(), null, cso.getAllIndices());
		} catch (Exception e) {
			RxLogWriter.LOG.error("PMEncapsulatedSTLIOD: STL of image " + cimage.getImageID() + " not written", e);
			return null;
		}
	}

	/** Binary little endian PLY (vertices and triangles) of the model's mesh, or null. */
	public static byte[] createPLYBytes(CImage cimage) {
		CSurfaceOverlay cso = firstOverlay(cimage);
		Point3f[] v = cso != null ? cso.getVerticesAsPoint3f() : null;
		int[] idx = cso != null ? cso.getAllIndices() : null;
		if (v == null || idx == null)
			return null;
		int faces = idx.length / 3;
		String header = "ply\nformat binary_little_endian 1.0\nelement vertex " + v.length
				+ "\nproperty float x\nproperty float y\nproperty float z\nelement face " + faces
				+ "\nproperty list uchar int vertex_indices\nend_header\n";
		byte[] h = header.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = ByteBuffer.allocate(h.length + v.length * 12 + faces * 13).order(ByteOrder.LITTLE_ENDIAN);
		b.put(h);
		for (Point3f p : v)
			b.putFloat(p.x).putFloat(p.y).putFloat(p.z);
		for (int f = 0; f < faces; f++)
			b.put((byte) 3).putInt(idx[3 * f]).putInt(idx[3 * f + 1]).putInt(idx[3 * f + 2]);
		return b.array();
	}

	/**
	 * The data sets that carry a model document, one per document (here always one).
	 *
	 * @param aeTitle           the writing application entity, may be null
	 * @param seriesDescription description of the series, may be null
	 * @param documentTitle     title of the document, may be null for the image's comment
	 * @param mimeType          MIME type of data, e.g. "model/stl"
	 */
	public static AttributeList[] getAttributeLists(CPatient patient, String aeTitle, String seriesDescription, CStudy study,
			CImage cimage, boolean anonymize, String documentTitle, String mimeType, byte[] data) {
		populateNecessaryUIDs(cimage);
		AttributeList list = StorageMsgOut.createAttributeList(aeTitle, patient, cimage, study, anonymize, false, null, -1, 1);
		for (AttributeTag t : new AttributeTag[] { StorageMsgOut.ImageType, StorageMsgOut.ConversionType, TagFromName.PresentationIntentType,
				TagFromName.ImagerPixelSpacing })
			list.remove(t);
		String sopClass = "model/stl".equals(mimeType) ? SOPClass.EncapsulatedSTLStorage
				: "model/obj".equals(mimeType) ? DcmConstants.UID_SOP_EncapsulatedOBJStorage : SOPClass.RawDataStorage;
		StorageMsgOut.putString(list, TagFromName.SOPClassUID, "UI", sopClass);
		StorageMsgOut.putString(list, TagFromName.Modality, "CS", "M3D");
		StorageMsgOut.putOptional(list, TagFromName.SeriesDescription, "LO", StorageMsgOut.cut(seriesDescription, 64));
		StorageMsgOut.putString(list, StorageMsgOut.FrameOfReferenceUID, "UI",
				StorageMsgOut.derivedUID("frame-of-reference." + StorageMsgOut.setSopInstanceUID(cimage, 0, null)));
		StorageMsgOut.putString(list, StorageMsgOut.PositionReferenceIndicator, "LO", null);
		StorageMsgOut.putString(list, BurnedInAnnotation, "CS", "NO");
		String title = documentTitle != null ? documentTitle : cimage.getStringAttrib(2);
		StorageMsgOut.putString(list, DocumentTitle, "ST", anonymize ? null : StorageMsgOut.cut(title, 1024));
		StorageMsgOut.putString(list, MIMETypeOfEncapsulatedDocument, "LO", mimeType);
		byte[] doc = data != null ? data : new byte[0];
		// the value is padded to even length, the real length is given separately
		StorageMsgOut.putBytes(list, EncapsulatedDocument, doc.length % 2 == 0 ? doc : Arrays.copyOf(doc, doc.length + 1));
		NumericAttribute length = new NumericAttribute(EncapsulatedDocumentLength, "UL");
		length.addValue(doc.length);
		list.put(length);
		return new AttributeList[] { list };
	}

	/**
	 * A model image from an encapsulated document data set; the document bytes become the
	 * image's data.
	 */
	public static CDecodedImage cdimageFromAttribList(AttributeList list) throws DicomException {
		Attribute docAttr = list.get(EncapsulatedDocument);
		if (docAttr == null)
			throw new DicomException("Data set carries no encapsulated document");
		byte[] doc = docAttr.getByteValues();
		int length = Attribute.getSingleIntegerValueOrDefault(list, EncapsulatedDocumentLength, doc.length);
		if (length >= 0 && length < doc.length)
			doc = Arrays.copyOf(doc, length);
		String mime = Attribute.getSingleStringValueOrEmptyString(list, MIMETypeOfEncapsulatedDocument);
		ImageInfo ii = new ImageInfo();
		ii.setImageType(8);
		ii.setImageFormat(mime.startsWith("model/") ? mime.substring(6) : "stl");
		ii.setImageSource(6);
		ii.setImageDate(StorageMsgIn.getDateForImage(list));
		ii.setImageTime(StorageMsgIn.getTimeForImage(list));
		CImage cimage = new CImage(ii, doc);
		String[][] uids = { { "3", Attribute.getSingleStringValueOrNull(list, TagFromName.SOPInstanceUID) },
				{ "4", Attribute.getSingleStringValueOrNull(list, TagFromName.StudyInstanceUID) },
				{ "16", Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesInstanceUID) } };
		for (String[] u : uids) {
			if (u[1] != null && !u[1].isEmpty())
				cimage.replaceAttribute(Integer.parseInt(u[0]), u[1]);
		}
		String title = Attribute.getSingleStringValueOrNull(list, DocumentTitle);
		if (title != null && !title.isEmpty())
			cimage.replaceAttribute(2, title);
		return new CDecodedImage(cimage);
	}

	/** Gives the model the UIDs it lacks; true when one was added. */
	public static boolean populateNecessaryUIDs(CImage cimage) {
		return populateNecessaryUIDs(cimage, null);
	}

	/**
	 * Gives the model the study, series and instance UIDs it lacks; the attributes added are also
	 * put into newAttribs when it is not null.
	 *
	 * @return true when a UID was added
	 */
	public static boolean populateNecessaryUIDs(CImage cimage, ArrayList<ImageAttrib> newAttribs) {
		boolean added = false;
		for (int type : UID_ATTRIBS) {
			String uid = cimage.getStringAttrib(type);
			if (uid == null || uid.trim().isEmpty()) {
				cimage.replaceAttribute(type, StorageMsgOut.createUID());
				if (newAttribs != null)
					newAttribs.add(cimage.getAttrib(type));
				added = true;
			}
		}
		return added;
	}

	/** Adds the missing UIDs to the model and stores them with the image on the server. */
	public static void updateNecessaryUIDs(IImagingProxy imagingProxy, CImage cimage) {
		ArrayList<ImageAttrib> added = new ArrayList<>();
		if (!populateNecessaryUIDs(cimage, added) || imagingProxy == null)
			return;
		try {
			for (ImageAttrib attr : added) {
				attr.setImageID(cimage.getImageID());
				ImageAttrib saved = imagingProxy.updateImageAttrib(null, attr, PermissionTokenTool.getUserToken());
				if (saved != null)
					cimage.replaceAttribute(saved);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("PMEncapsulatedSTLIOD: storing the UIDs of image " + cimage.getImageID() + " failed", e);
		}
	}

	private static CSurfaceOverlay firstOverlay(CImage cimage) {
		if (cimage == null)
			return null;
		LinkedList<CSurfaceOverlay> overlays = cimage.getCSurfaceOverlays();
		return overlays != null && !overlays.isEmpty() ? overlays.getFirst() : null;
	}
}
