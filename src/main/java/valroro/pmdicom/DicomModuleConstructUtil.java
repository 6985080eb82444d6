/*
 * Builds single DICOM attributes of the common value representations from plain values, checking
 * each value against the length and format rules of its VR (PS3.5, 6.2). A value that breaks the
 * rules gives a DicomException that names the attribute.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.IntegerStringAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.StringAttribute;

public class DicomModuleConstructUtil {

	private DicomModuleConstructUtil() {
	}

	/** LO: up to 64 characters, no backslash. */
	public static Attribute createLongStringAttribute(AttributeTag tag, String value, String name) throws DicomException {
		return create(tag, "LO", check(value, 64, name));
	}

	/** SH: up to 16 characters, no backslash. */
	public static Attribute createShortStringAttribute(AttributeTag tag, String value, String name) throws DicomException {
		return create(tag, "SH", check(value, 16, name));
	}

	/** CS: up to 16 upper case letters, digits, blanks and underscores. */
	public static Attribute createCodeStringAttribute(AttributeTag tag, String value, String name) throws DicomException {
		check(value, 16, name);
		if (!value.matches("[A-Z0-9 _]*"))
			throw new DicomException(name + ": not a code string: " + value);
		return create(tag, "CS", value);
	}

	/** DA: yyyymmdd. */
	public static Attribute createDateAttribute(AttributeTag tag, String value, String name) throws DicomException {
		if (value == null || !value.matches("\\d{8}"))
			throw new DicomException(name + ": not a date (yyyymmdd): " + value);
		return create(tag, "DA", value);
	}

	/** TM: hh, hhmm or hhmmss with an optional fraction of up to six digits. */
	public static Attribute createTimeAttribute(AttributeTag tag, String value, String name) throws DicomException {
		if (value == null || !value.matches("\\d{2}(\\d{2}(\\d{2}(\\.\\d{1,6})?)?)?"))
			throw new DicomException(name + ": not a time (hhmmss.ffffff): " + value);
		return create(tag, "TM", value);
	}

	/** UI: up to 64 characters of digits and dots. */
	public static Attribute createUidAttribute(AttributeTag tag, String value, String name) throws DicomException {
		check(value, 64, name);
		if (!value.matches("[0-9]+(\\.[0-9]+)*"))
			throw new DicomException(name + ": not a UID: " + value);
		return create(tag, "UI", value);
	}

	/** LT: up to 10240 characters. */
	public static Attribute createLongTextAttribute(AttributeTag tag, String value, String name) throws DicomException {
		if (value == null || value.length() > 10240)
			throw new DicomException(name + ": text missing or longer than 10240 characters");
		return create(tag, "LT", value);
	}

	/** IS: an integer of up to 12 characters. */
	public static Attribute createIntegerStringAttribute(AttributeTag tag, int value, String name) throws DicomException {
		String s = Integer.toString(value);
		if (s.length() > 12)
			throw new DicomException(name + ": integer string too long: " + s);
		IntegerStringAttribute a = new IntegerStringAttribute(tag);
		a.addValue(s);
		return a;
	}

	/**
	 * PN: up to five components separated by '^', each component group up to 64 characters.
	 *
	 * @param specificCharacterSet character set of the data set the attribute goes into, may be null
	 */
	public static Attribute createPersonNameAttribute(AttributeTag tag, String value, String name,
			SpecificCharacterSet specificCharacterSet) throws DicomException {
		check(value, 64, name);
		if (value.split("\\^", -1).length > 5)
			throw new DicomException(name + ": more than five name components: " + value);
		PersonNameAttribute a = new PersonNameAttribute(tag, specificCharacterSet);
		a.addValue(value);
		return a;
	}

	private static String check(String value, int maxLength, String name) throws DicomException {
		if (value == null)
			throw new DicomException(name + ": no value");
		if (value.length() > maxLength)
			throw new DicomException(name + ": longer than " + maxLength + " characters: " + value);
		if (value.indexOf('\\') >= 0)
			throw new DicomException(name + ": contains a backslash");
		return value;
	}

	private static Attribute create(AttributeTag tag, String vr, String value) {
		StringAttribute a = new StringAttribute(tag, vr);
		a.addValue(value);
		return a;
	}
}
