/*
 * Stand-in for the outside DICOM toolkit's SpecificCharacterSet: maps the defined terms of
 * Specific Character Set (0008,0005) to a Java charset for decoding and encoding text values.
 * Without a term the default repertoire is read leniently as ISO 8859-1.
 */
package com.lansazo.dicom;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;

public class SpecificCharacterSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Map<String, String> CHARSETS = Map.ofEntries(
			Map.entry("ISO_IR 100", "ISO-8859-1"), Map.entry("ISO_IR 101", "ISO-8859-2"),
			Map.entry("ISO_IR 109", "ISO-8859-3"), Map.entry("ISO_IR 110", "ISO-8859-4"),
			Map.entry("ISO_IR 144", "ISO-8859-5"), Map.entry("ISO_IR 127", "ISO-8859-6"),
			Map.entry("ISO_IR 126", "ISO-8859-7"), Map.entry("ISO_IR 138", "ISO-8859-8"),
			Map.entry("ISO_IR 148", "ISO-8859-9"), Map.entry("ISO_IR 203", "ISO-8859-15"),
			Map.entry("ISO_IR 166", "TIS-620"), Map.entry("ISO_IR 13", "JIS_X0201"),
			Map.entry("ISO_IR 192", "UTF-8"), Map.entry("GB18030", "GB18030"), Map.entry("GBK", "GBK"),
			Map.entry("ISO_IR 87", "ISO-2022-JP"), Map.entry("ISO_IR 159", "ISO-2022-JP"));

	private final String charsetName;

	/** @param values the values of Specific Character Set, or null for the default repertoire */
	public SpecificCharacterSet(String[] values) {
		String name = "ISO-8859-1";
		if (values != null) {
			for (String v : values) {
				String java = CHARSETS.get(v.trim().replace("ISO 2022 IR ", "ISO_IR "));
				if (java != null) {
					name = java;
					if (!v.startsWith("ISO 2022")) {
						break;
					}
				}
			}
		}
		charsetName = name;
	}

	Charset getCharset() throws DicomException {
		try {
			return Charset.forName(charsetName);
		} catch (IllegalArgumentException e) {
			throw new DicomException("Character set not supported: " + charsetName);
		}
	}

	public String translateByteArrayToString(byte[] bytes, int offset, int length) throws DicomException {
		return new String(bytes, offset, length, getCharset());
	}
}
