/*
 * A patient position as written in the DICOM Patient Position attribute (0018,5100), such as HFS
 * (head first supine) or FFP (feet first prone). The constructor accepts the code in any case and
 * with surrounding blanks; toDicom gives the normalized code, or an empty string when the text is
 * not one of the defined codes.
 */
package valroro.types;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PatientPosition {

	private static final List<String> CODES = Arrays.asList("HFP", "HFS", "HFDR", "HFDL", "FFDR", "FFDL", "FFP", "FFS",
			"LFP", "LFS", "RFP", "RFS", "AFDR", "AFDL", "PFDR", "PFDL");

	private final String m_Code;

	public PatientPosition(String dicomValue) {
		String v = dicomValue != null ? dicomValue.trim().toUpperCase(Locale.ROOT) : "";
		m_Code = CODES.contains(v) ? v : "";
	}

	public String toDicom() {
		return m_Code;
	}
}
