/*
 * A serializable record of one feature bundle on a licence: the bundle code (see FeatureBundle)
 * and the number of pieces bought. Every setter raises the dirty flag; the copy constructor
 * starts clean.
 */
package obrera.melmetra;

import java.io.Serializable;

public class Bundle implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected int m_nBundleCode;
	protected int m_nAmount;

	public Bundle() {
	}

	public Bundle(Bundle o) {
		m_nBundleCode = o.m_nBundleCode;
		m_nAmount = o.m_nAmount;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getBundleCode() { return m_nBundleCode; }
	public void setBundleCode(int v) { m_nBundleCode = v; m_bIsDirty = true; }

	public int getAmount() { return m_nAmount; }
	public void setAmount(int v) { m_nAmount = v; m_bIsDirty = true; }
}
