/*
 * One frame of a template: where it sits (row, column, size), the image type and orientation
 * expected there, the teeth it shows, the exposure order and the alignment of the image in it.
 */
package sellemex.melmetra;

import java.io.Serializable;

/**
 * Unlike Study and StudyImage, this type does not extend SyncObject and has no isContentEqual,
 * primary-key accessors or change counters. Its id is read and written only through the
 * TemplateImageID accessors.
 */
public class TemplateImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nTemplateImageID;
	protected int m_nTemplateID;
	/**
	 * A new frame starts with status 1 rather than the int default 0.
	 */
	protected int m_nStatus = 1;
	/**
	 * Row, column, width and height are plain ints with no range check, so zero or negative values
	 * are stored as given.
	 */
	protected int m_nRowNo;
	protected int m_nColNo;
	protected int m_nWidth;
	protected int m_nHeight;
	protected int m_nImageType;
	protected int m_nOrientation;
	/**
	 * The tooth mask is kept as one int and handed back unchanged; nothing in this type reads
	 * single bits of it.
	 */
	protected int m_nToothMask;
	protected int m_nExposureOrder;
	protected int m_nAlignmentX;
	protected int m_nAlignmentY;

	public TemplateImage() {
	}

	/** Copies every stored field; the copy starts clean. */
	public TemplateImage(TemplateImage o) {
		// All thirteen stored fields are copied. The dirty flag is not, so the copy reports
		// isDirty false.
		m_nTemplateImageID = o.m_nTemplateImageID;
		m_nTemplateID = o.m_nTemplateID;
		m_nStatus = o.m_nStatus;
		m_nRowNo = o.m_nRowNo;
		m_nColNo = o.m_nColNo;
		m_nWidth = o.m_nWidth;
		m_nHeight = o.m_nHeight;
		m_nImageType = o.m_nImageType;
		m_nOrientation = o.m_nOrientation;
		m_nToothMask = o.m_nToothMask;
		m_nExposureOrder = o.m_nExposureOrder;
		m_nAlignmentX = o.m_nAlignmentX;
		m_nAlignmentY = o.m_nAlignmentY;
	}

	/**
	 * True once any setter has run since construction or the last setClean, even if it stored the
	 * value the field already held.
	 */
	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Clears only the flag; no field changes.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getTemplateImageID() { return m_nTemplateImageID; }
	/**
	 * Every setter in this type raises the dirty flag, including this id setter.
	 */
	public void setTemplateImageID(int v) { m_nTemplateImageID = v; m_bIsDirty = true; }
	public int getTemplateID() { return m_nTemplateID; }
	public void setTemplateID(int v) { m_nTemplateID = v; m_bIsDirty = true; }
	public int getStatus() { return m_nStatus; }
	public void setStatus(int v) { m_nStatus = v; m_bIsDirty = true; }
	public int getRowNo() { return m_nRowNo; }
	public void setRowNo(int v) { m_nRowNo = v; m_bIsDirty = true; }
	public int getColNo() { return m_nColNo; }
	public void setColNo(int v) { m_nColNo = v; m_bIsDirty = true; }
	public int getWidth() { return m_nWidth; }
	public void setWidth(int v) { m_nWidth = v; m_bIsDirty = true; }
	public int getHeight() { return m_nHeight; }
	public void setHeight(int v) { m_nHeight = v; m_bIsDirty = true; }
	public int getImageType() { return m_nImageType; }
	public void setImageType(int v) { m_nImageType = v; m_bIsDirty = true; }
	public int getOrientation() { return m_nOrientation; }
	public void setOrientation(int v) { m_nOrientation = v; m_bIsDirty = true; }
	public int getToothMask() { return m_nToothMask; }
	public void setToothMask(int v) { m_nToothMask = v; m_bIsDirty = true; }
	public int getExposureOrder() { return m_nExposureOrder; }
	public void setExposureOrder(int v) { m_nExposureOrder = v; m_bIsDirty = true; }
	public int getAlignmentX() { return m_nAlignmentX; }
	/**
	 * The alignment values are stored as ints without any check; their meaning is left to the code
	 * that reads them.
	 */
	public void setAlignmentX(int v) { m_nAlignmentX = v; m_bIsDirty = true; }
	public int getAlignmentY() { return m_nAlignmentY; }
	public void setAlignmentY(int v) { m_nAlignmentY = v; m_bIsDirty = true; }
}
