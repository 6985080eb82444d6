/*
 * The guide sleeve of one planned implant: the stored Sleeve record (which this class extends, so
 * it can stand wherever a record is expected) plus its typed attributes (cut widths, heights,
 * offsets, flanges ...) and the implant distance last written into a guide report, which is not
 * stored.
 */
package sellemex.types;

import java.util.LinkedList;

import sellemex.melmetra.Sleeve;
import sellemex.melmetra.SleeveAttr;

public class CSleeve extends Sleeve {

	private static final long serialVersionUID = 1L;

	private LinkedList<SleeveAttr> m_Attributes = new LinkedList<SleeveAttr>();
	private transient Float m_ImplantOffsetReport;

	public CSleeve() {
	}

	/** Takes over every stored field of the record. */
	public void setData(Sleeve s) {
		m_nSleeveID = s.getSleeveID();
		m_nImplantID = s.getImplantID();
		m_nExternalID = s.getExternalID();
		m_strManufacturer = s.getManufacturer();
		m_strProductLine = s.getProductLine();
		m_strModel = s.getModel();
		m_strCommentText = s.getCommentText();
		m_nColor = s.getColor();
		m_dImplantOffset = s.getImplantOffset();
		m_dRotation = s.getRotation();
		m_dOuterDiam = s.getOuterDiam();
		m_dSleeveHeight = s.getSleeveHeight();
		m_dTotalHeight = s.getTotalHeight();
		m_dCutWidth = s.getCutWidth();
		m_dDrillKeyHeight = s.getDrillKeyHeight();
		m_nUpdatedBy = s.getUpdatedBy();
		m_nUpdatedDate = s.getUpdatedDate();
		m_nUpdatedTime = s.getUpdatedTime();
		m_nHistoryID = s.getHistoryID();
		m_nStatus = s.getStatus();
		m_nLocalChangeID = s.getLocalChangeID();
		m_nMasterChangeID = s.getMasterChangeID();
		m_nOriginalLocalID = s.getOriginalLocalID();
	}

	public LinkedList<SleeveAttr> getAttributes() { return m_Attributes; }

	public void setAttributes(LinkedList<SleeveAttr> attributes) {
		m_Attributes = attributes != null ? attributes : new LinkedList<SleeveAttr>();
	}

	/** @return the active attributes of the type, in list order */
	public LinkedList<SleeveAttr> getAttributesByType(int type) {
		LinkedList<SleeveAttr> l = new LinkedList<SleeveAttr>();
		for (SleeveAttr a : m_Attributes)
			if (a.getAttribType() == type && a.getStatus() == 1)
				l.add(a);
		return l;
	}

	/** @return the implant distance of the last guide report, or null */
	public Float getImplantOffsetReport() { return m_ImplantOffsetReport; }
	public void setImplantOffsetReport(Float offset) { m_ImplantOffsetReport = offset; }
}
