/*
 * A DICOM application entity with its settings: the DicomAe record (title, host, port), typed
 * settings kept as text and read as numbers where needed (e.g. flags that are on when 1), and
 * the transfer syntaxes configured for it.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;

import sellemex.melmetra.DicomAe;

public class CDicomAe implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Implicit VR Little Endian and Explicit VR Little Endian, which every AE must accept */
	private static final String[] DEFAULT_TRANSFER_SYNTAXES = { "1.2.840.10008.1.2", "1.2.840.10008.1.2.1" };

	private DicomAe m_Ae;
	private HashMap<Integer, String> m_Attribs;
	private String[] m_TransferSyntaxes;

	/**
	 * @param ae the record
	 * @param attribs settings by type, or null
	 * @param transferSyntaxes configured transfer syntax UIDs, or null
	 */
	public CDicomAe(DicomAe ae, HashMap<Integer, String> attribs, String[] transferSyntaxes) {
		m_Ae = ae;
		m_Attribs = attribs != null ? attribs : new HashMap<Integer, String>();
		m_TransferSyntaxes = transferSyntaxes != null ? transferSyntaxes : new String[0];
	}

	/** @return a copy with its own record, settings and syntax list */
	public static CDicomAe cloneAe(CDicomAe c) {
		return new CDicomAe(new DicomAe(c.m_Ae), new HashMap<Integer, String>(c.m_Attribs), c.m_TransferSyntaxes.clone());
	}

	public DicomAe getAe() { return m_Ae; }
	public int getAeID() { return m_Ae.getAeID(); }

	public String getStringAttrib(int type) { return m_Attribs.get(type); }

	/** @return the setting as a number, 0 when missing or not a number */
	public int getIntAttrib(int type) {
		String s = m_Attribs.get(type);
		if (s == null)
			return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Sets the setting of the type, adding it when missing. */
	public void replaceAttribute(int type, String value) { m_Attribs.put(type, value); }

	public void replaceAttribute(int type, int value) { m_Attribs.put(type, Integer.toString(value)); }

	/**
	 * @param withDefaults true to add the default syntaxes that every AE accepts
	 * @return the transfer syntax UIDs to offer to this AE
	 */
	public String[] getTransferSyntaxes(boolean withDefaults) {
		LinkedHashSet<String> s = new LinkedHashSet<String>(java.util.Arrays.asList(m_TransferSyntaxes));
		if (withDefaults || s.isEmpty())
			s.addAll(java.util.Arrays.asList(DEFAULT_TRANSFER_SYNTAXES));
		return s.toArray(new String[0]);
	}

	@Override
	public String toString() {
		return m_Ae.getAeTitle() + "@" + m_Ae.getHostName() + ":" + m_Ae.getPortNumber();
	}
}
