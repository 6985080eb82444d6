/*
 * Builds DICOM attributes that are derived from the program's own data (patient age, the study
 * level summaries of a list of images) and converts the two private data blocks the program keeps
 * in its DICOM files: the image info block (image info fields and the patient's names in full
 * Unicode, as properties text) and the XML block (the image content as written by XMLEncoder).
 * Both blocks are stored zlib-compressed.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.StringAttribute;
import com.lansazo.dicom.TagFromName;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import ralradex.tools.RxLogWriter;

import valroro.tools.DicomTools;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageContent;
import sellemex.tools.TransferTools;
import sellemex.types.CImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.melmetra.Person;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

public class DicomAttributeConstructUtil {

	private DicomAttributeConstructUtil() {
	}

	/** zlib-compresses data. */
	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Inflates zlib-compressed data. Data that is not zlib-compressed (blocks written without
	 * compression) is returned unchanged.
	 */
	public static byte[] decompress(byte[] data) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					return data;
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			return data;
		} finally {
			inflater.end();
		}
	}

	/**
	 * Patient's Age (AS) as "nnnY" at today's date; for children under two years "nnnM".
	 *
	 * @param anonymize        write no age at all
	 * @param emptyIfUnknown   give an empty attribute instead of null when there is no age to write
	 */
	public static Attribute createPatientAge(CPerson cperson, boolean anonymize, boolean emptyIfUnknown) {
		String age = null;
		int dob = cperson != null && cperson.getPerson() != null ? cperson.getPerson().getDateOfBirth() : 0;
		if (!anonymize && dob > 0) {
			try {
				Period p = Period.between(LocalDate.of(dob / 10000, (dob / 100) % 100, dob % 100), LocalDate.now());
				if (!p.isNegative())
					age = p.getYears() >= 2 ? String.format("%03dY", Math.min(999, p.getYears()))
							: String.format("%03dM", p.getYears() * 12 + p.getMonths());
			} catch (RuntimeException e) {
				RxLogWriter.LOG.debug("DicomAttributeConstructUtil:createPatientAge:invalid date of birth " + dob);
			}
		}
		return multiValued("AS", TagFromName.PatientAge, age == null ? null : List.of(age), emptyIfUnknown);
	}

	/** Modalities in Study (CS): the distinct modalities of the images, in list order. */
	public static Attribute createModalitiesInStudy(List<CImage> images, boolean emptyIfNone) {
		Set<String> values = new LinkedHashSet<>();
		if (images != null) {
			for (CImage ci : images) {
				String m = ci.getStringAttrib(6);
				if (m == null || m.isEmpty())
					m = DicomTools.getImageModalityByType(ci.getImageType());
				if (m != null && !m.isEmpty())
					values.add(m);
			}
		}
		return multiValued("CS", TagFromName.ModalitiesInStudy, values, emptyIfNone);
	}

	/** SOP Classes in Study (UI): the distinct SOP classes of the images, in list order. */
	public static Attribute createSopClassesInStudy(List<CImage> images, boolean emptyIfNone) {
		Set<String> values = new LinkedHashSet<>();
		if (images != null) {
			for (CImage ci : images) {
				String s = ci.getStringAttrib(2006);
				if (s == null || s.isEmpty())
					s = DicomTools.getImageSOPClass(ci);
				if (s != null && !s.isEmpty())
					values.add(s);
			}
		}
		return multiValued("UI", TagFromName.SOPClassesInStudy, values, emptyIfNone);
	}

	/** Referring Physician's Name (PN) of the first image that has one. */
	public static Attribute createReferringPhysiciansName(List<CImage> images, SpecificCharacterSet scs, boolean emptyIfNone) {
		String name = firstStringAttrib(images, 182);
		if (name == null && !emptyIfNone)
			return null;
		PersonNameAttribute a = new PersonNameAttribute(TagFromName.ReferringPhysicianName, scs);
		if (name != null)
			a.addValue(name);
		return a;
	}

	/** Study Description (LO) of the first image that has one. */
	public static Attribute createStudyDescription(List<CImage> images, boolean emptyIfNone) {
		String d = firstStringAttrib(images, 154);
		if (d != null && d.length() > 64)
			d = d.substring(0, 64);
		return multiValued("LO", TagFromName.StudyDescription, d == null ? null : List.of(d), emptyIfNone);
	}

	/**
	 * The image info block of an image and its patient: the image info fields and the names of
	 * the person in full Unicode, as compressed properties text.
	 */
	public static byte[] createImageInfoData(CImage cimage, Person person) throws IOException {
		Properties p = new Properties();
		if (cimage != null) {
			ImageInfo ii = cimage.getImageInfo();
			p.setProperty("imageType", Integer.toString(ii.getImageType()));
			p.setProperty("imageSubType", Integer.toString(ii.getImageSubType()));
			p.setProperty("imageSource", Integer.toString(ii.getImageSource()));
			p.setProperty("toothMask", Integer.toString(ii.getToothMask()));
			p.setProperty("bitDepth", Integer.toString(ii.getBitDepth()));
			p.setProperty("pixelSize", Integer.toString(ii.getPixelSize()));
		}
		if (person != null) {
			put(p, "firstName", person.getFirstName());
			put(p, "secondName", person.getSecondName());
			put(p, "thirdName", person.getThirdName());
			put(p, "lastName", person.getLastName());
			put(p, "maidenName", person.getMaidenName());
			put(p, "title", person.getTitle());
			put(p, "nameSuffix", person.getNameSuffix());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
		return compress(out.toByteArray());
	}

	/**
	 * Applies an image info block: the image info fields to cimage and the names to person. Either
	 * target may be null; a null or unreadable block changes nothing.
	 */
	public static void updateInfoFromImageInfoData(byte[] data, CImage cimage, Person person) throws IOException {
		if (data == null || data.length == 0)
			return;
		Properties p = new Properties();
		p.load(new java.io.InputStreamReader(new ByteArrayInputStream(decompress(data)), StandardCharsets.UTF_8));
		if (cimage != null) {
			ImageInfo ii = cimage.getImageInfo();
			Integer v;
			if ((v = intProp(p, "imageType")) != null && v > 0)
				ii.setImageType(v);
			if ((v = intProp(p, "imageSubType")) != null)
				ii.setImageSubType(v);
			if ((v = intProp(p, "imageSource")) != null)
				ii.setImageSource(v);
			if ((v = intProp(p, "toothMask")) != null)
				ii.setToothMask(v);
			if ((v = intProp(p, "bitDepth")) != null && v > 0)
				ii.setBitDepth(v);
			if ((v = intProp(p, "pixelSize")) != null && v > 0)
				ii.setPixelSize(v);
		}
		if (person != null) {
			if (p.getProperty("firstName") != null)
				person.setFirstName(p.getProperty("firstName"));
			if (p.getProperty("secondName") != null)
				person.setSecondName(p.getProperty("secondName"));
			if (p.getProperty("thirdName") != null)
				person.setThirdName(p.getProperty("thirdName"));
			if (p.getProperty("lastName") != null)
				person.setLastName(p.getProperty("lastName"));
			if (p.getProperty("maidenName") != null)
				person.setMaidenName(p.getProperty("maidenName"));
			if (p.getProperty("title") != null)
				person.setTitle(p.getProperty("title"));
			if (p.getProperty("nameSuffix") != null)
				person.setNameSuffix(p.getProperty("nameSuffix"));
		}
	}

	/** The XML block of an image: its attributes as image content, XML-encoded and compressed. */
	public static byte[] createXMLData(CImage cimage) {
		CImageContent content = new CImageContent();
		content.setImageAttribs(new LinkedList<>(cimage.getAttributes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder(out);
		e.writeObject(content);
		e.close();
		return compress(out.toByteArray());
	}

	/**
	 * Applies an XML block to an image. Without a proxy only the image attributes of the block are
	 * set on cimage; with a proxy the whole content (annotations, views, surfaces) is imported and
	 * stored for the image of the patient, recorded as added by user (null when not known).
	 */
	public static void updateImageFromXMLData(IImagingProxy proxy, byte[] xmlData, CImage cimage, CPatient patient, CUser user) {
		if (xmlData == null || xmlData.length == 0 || cimage == null)
			return;
		byte[] xml = decompress(xmlData);
		if (proxy != null) {
			TransferTools.importCImageValues(new DicomImportMediator(), proxy, cimage, xml, false, patient, user, true);
			return;
		}
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new ByteArrayInputStream(xml)))) {
			CImageContent content = (CImageContent) decoder.readObject();
			LinkedList<ImageAttrib> attribs = content.getImageAttribs();
			if (attribs != null) {
				for (ImageAttrib a : attribs)
					cimage.replaceAttribute(a);
			}
		}
	}

	/** The same without a known user. */
	public static void updateImageFromXMLData(IImagingProxy proxy, byte[] xmlData, CImage cimage, CPatient patient) {
		updateImageFromXMLData(proxy, xmlData, cimage, patient, null);
	}

	private static void put(Properties p, String key, String value) {
		if (value != null)
			p.setProperty(key, value);
	}

	private static Integer intProp(Properties p, String key) {
		try {
			String s = p.getProperty(key);
			return s != null ? Integer.valueOf(s.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String firstStringAttrib(List<CImage> images, int type) {
		if (images != null) {
			for (CImage ci : images) {
				String s = ci.getStringAttrib(type);
				if (s != null && !s.isEmpty())
					return s;
			}
		}
		return null;
	}

	private static Attribute multiValued(String vr, com.lansazo.dicom.AttributeTag tag, java.util.Collection<String> values,
			boolean emptyIfNone) {
		if ((values == null || values.isEmpty()) && !emptyIfNone)
			return null;
		StringAttribute a = new StringAttribute(tag, vr);
		if (values != null) {
			for (String v : values)
				a.addValue(v);
		}
		return a;
	}
}
