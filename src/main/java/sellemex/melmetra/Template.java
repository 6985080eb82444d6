/*
 * A layout of frames in which the images of a study are taken and shown; the layout type tells
 * whether the frames are counted in rows (1) or columns (2).
 */
package sellemex.melmetra;

import java.io.Serializable;

public class Template implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nTemplateID;
	protected String m_strDescription;
	protected int m_nLayoutType;
	protected int m_nRows;
	protected int m_nColumns;

	public Template() {
	}

	/** Copies every stored field; the copy starts clean. */
	public Template(Template o) {
		m_nTemplateID = o.m_nTemplateID;
		m_strDescription = o.m_strDescription;
		m_nLayoutType = o.m_nLayoutType;
		m_nRows = o.m_nRows;
		m_nColumns = o.m_nColumns;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getTemplateID() { return m_nTemplateID; }
	public void setTemplateID(int v) { m_nTemplateID = v; m_bIsDirty = true; }
	public String getDescription() { return m_strDescription; }
	public void setDescription(String v) { m_strDescription = v; m_bIsDirty = true; }
	public int getLayoutType() { return m_nLayoutType; }
	public void setLayoutType(int v) { m_nLayoutType = v; m_bIsDirty = true; }
	public int getRows() { return m_nRows; }
	public void setRows(int v) { m_nRows = v; m_bIsDirty = true; }
	public int getColumns() { return m_nColumns; }
	public void setColumns(int v) { m_nColumns = v; m_bIsDirty = true; }
}
