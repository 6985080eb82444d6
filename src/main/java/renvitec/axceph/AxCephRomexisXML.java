/*
 * Root of integration.xml, which the imaging program writes for the cephalometric tracing
 * program: a session pass phrase (comID) the answers must carry, the user interface language, the
 * patient, the tracing program's part (action and documents) and the imaging program's part.
 */
package renvitec.axceph;

import java.security.SecureRandom;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Integration", strict = false)
public class AxCephRomexisXML
{
	private static final int PASS_PHRASE_BYTES = 16;

	@Element(name = "ComID", required = false)
	private String m_ComID;

	@Element(name = "Language", required = false)
	private String m_Language;

	@Element(name = "Patient", required = false)
	private AxPatient m_Patient;

	@Element(name = "AxCeph", required = false)
	private AxCeph m_AxCeph;

	@Element(name = "Host", required = false)
	private Romexis m_Romexis;

	/** A random session pass phrase, as hex text. */
	public static String generatePassPhrase() throws Exception
	{
		byte[] b = new byte[PASS_PHRASE_BYTES];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	public void setComID(String comID) { m_ComID = comID; }
	public String getComID() { return m_ComID; }
	public void setLanguage(String language) { m_Language = language; }
	public void setPatient(AxPatient patient) { m_Patient = patient; }
	public void setAxCeph(AxCeph axCeph) { m_AxCeph = axCeph; }
	public void setRomexis(Romexis romexis) { m_Romexis = romexis; }
}
