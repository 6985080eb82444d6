/*
 * A serializable record of one stored certificate: its row ID, a type code (the
 * CCertificate.CERTIFICATE_TYPE_ values), the subject name shown in lists and the DER encoded
 * certificate. Every setter raises the dirty flag and only setClean lowers it.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class Certificate implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected int		m_nCertificateID;
	protected int		m_nCertificateType;
	protected String	m_strSubjectName;
	protected byte[]	m_Encoded;

	public Certificate() {
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getCertificateID() { return m_nCertificateID; }
	public void setCertificateID(int v) { m_nCertificateID = v; m_bIsDirty = true; }

	public int getCertificateType() { return m_nCertificateType; }
	public void setCertificateType(int v) { m_nCertificateType = v; m_bIsDirty = true; }

	public String getSubjectName() { return m_strSubjectName; }
	public void setSubjectName(String v) { m_strSubjectName = v; m_bIsDirty = true; }

	public byte[] getEncoded() { return m_Encoded; }
	public void setEncoded(byte[] v) { m_Encoded = v; m_bIsDirty = true; }
}
