/*
 * A serializable record of one feature of a licensed module: its feature code and the extra data
 * some features carry (such as the subscription data of smart features). Every setter raises the
 * dirty flag; the copy constructor starts clean.
 */
package obrera.melmetra;

import java.io.Serializable;

public class Feature implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected int m_nFeatureCode;
	protected String m_strExtraData;

	public Feature() {
	}

	public Feature(Feature o) {
		m_nFeatureCode = o.m_nFeatureCode;
		m_strExtraData = o.m_strExtraData;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getFeatureCode() { return m_nFeatureCode; }
	public void setFeatureCode(int v) { m_nFeatureCode = v; m_bIsDirty = true; }

	public String getExtraData() { return m_strExtraData; }
	public void setExtraData(String v) { m_strExtraData = v; m_bIsDirty = true; }
}
