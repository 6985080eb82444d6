/*
 * A multi-case: a master cloud case and the cases that continue it one after another (each names
 * the one before as its prior case), in that order.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CCloudMultiCase implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<CCloudCase> m_SubCases;

	/** @param subCases the cases from the master case to the latest one */
	public CCloudMultiCase(ArrayList<CCloudCase> subCases) {
		m_SubCases = subCases != null ? subCases : new ArrayList<CCloudCase>();
	}

	public List<CCloudCase> getSubCases() { return m_SubCases; }

	/** @return the master case, null when there is none */
	public CCloudCase getFirstSubCase() {
		return m_SubCases.isEmpty() ? null : m_SubCases.get(0);
	}

	/** @return the latest case, null when there is none */
	public CCloudCase getLatestSubCase() {
		return m_SubCases.isEmpty() ? null : m_SubCases.get(m_SubCases.size() - 1);
	}

	@Override
	public String toString() {
		CCloudCase latest = getLatestSubCase();
		return latest != null ? latest.toString() : "";
	}
}
