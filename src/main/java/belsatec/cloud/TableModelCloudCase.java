/*
 * Table model of the cloud case list: one row per case chain, showing its latest case's
 * description, case id and status text.
 */
package belsatec.cloud;

import java.util.AbstractList;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.res.RxText;

import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

public class TableModelCloudCase extends RxTableModel<CloudMultiCaseChain> {

	private static final long serialVersionUID = 1L;

	public static final int COL_DESCRIPTION = 0;
	public static final int COL_CASE_ID = 1;
	public static final int COL_STATUS = 2;

	/**
	 * @param columnHeaders column titles, null for the default ones (the status column is titled
	 *        ResImg.L_CloudCaseStatus)
	 */
	public TableModelCloudCase(String[] columnHeaders, AbstractList<CloudMultiCaseChain> data) {
		super(columnHeaders != null ? columnHeaders : new String[] { RxText.L_DESCRIPTION, "ID", ResImg.L_CloudCaseStatus }, data);
	}

	/** @return the chain shown in the model row, or null */
	public CloudMultiCaseChain getCaseObjAtRow(int row) {
		if (m_listData == null || row < 0 || row >= m_listData.size()) {
			return null;
		}
		return m_listData.get(row);
	}

	/** @return model row of the chain, -1 if not shown */
	public int getRowOf(CloudMultiCaseChain chain) {
		return m_listData == null ? -1 : m_listData.indexOf(chain);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		CloudMultiCaseChain chain = getCaseObjAtRow(rowIndex);
		CCloudCase latest = chain == null ? null : chain.getLatestSubCase();
		if (latest == null) {
			return "";
		}
		switch (columnIndex) {
			case COL_DESCRIPTION:
				return latest.getDecDescription();
			case COL_CASE_ID:
				return latest.getCaseId();
			case COL_STATUS:
				String text = CloudServicesProxyFacade.STATUS_LABELS_MAP.get(latest.getInternalStatus());
				return text != null ? text : Integer.toString(latest.getInternalStatus());
			default:
				return "";
		}
	}
}
