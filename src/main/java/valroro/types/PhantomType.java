/*
 * The phantom a CTDIvol value refers to (DICOM CID 4052, CTDI Phantom Type Code Sequence). The
 * constructor takes the code value or the code meaning found in an image; getValue gives the code
 * value kept with the image, and isValid tells whether the text named a known phantom.
 */
package valroro.types;

public class PhantomType {

	/** Code values and meanings of the known phantoms. */
	private static final String[][] PHANTOMS = {
		{ "113690", "IEC Head Dosimetry Phantom" },
		{ "113691", "IEC Body Dosimetry Phantom" },
		{ "113692", "NEMA XR21-2000 Phantom" },
	};

	private final String m_Value;

	public PhantomType(String codeValueOrMeaning) {
		String found = null;
		if (codeValueOrMeaning != null) {
			String s = codeValueOrMeaning.trim();
			for (String[] p : PHANTOMS) {
				if (p[0].equals(s) || p[1].equalsIgnoreCase(s)) {
					found = p[0];
					break;
				}
			}
		}
		m_Value = found;
	}

	public boolean isValid() {
		return m_Value != null;
	}

	/** The code value of the phantom, or null when it is not known. */
	public String getValue() {
		return m_Value;
	}

	/** The code meaning of the phantom, or null when it is not known. */
	public String getMeaning() {
		for (String[] p : PHANTOMS) {
			if (p[0].equals(m_Value))
				return p[1];
		}
		return null;
	}
}
