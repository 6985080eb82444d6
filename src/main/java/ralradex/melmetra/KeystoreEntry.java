/*
 * A serializable record of one stored keystore entry: its row ID, the alias it is stored under
 * and its private key in PKCS#8 encoding. Every setter raises the dirty flag and only setClean
 * lowers it.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class KeystoreEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected int		m_nEntryID;
	protected String	m_strAlias;
	protected byte[]	m_PrivateKey;

	public KeystoreEntry() {
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getEntryID() { return m_nEntryID; }
	public void setEntryID(int v) { m_nEntryID = v; m_bIsDirty = true; }

	public String getAlias() { return m_strAlias; }
	public void setAlias(String v) { m_strAlias = v; m_bIsDirty = true; }

	public byte[] getPrivateKey() { return m_PrivateKey; }
	public void setPrivateKey(byte[] v) { m_PrivateKey = v; m_bIsDirty = true; }
}
