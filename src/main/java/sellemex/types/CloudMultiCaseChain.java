/*
 * A chain of multi-cases: a case sent to the cloud and the multi-cases that continue it, in
 * order; one row of the cloud case list. An empty chain is the one the user is starting.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import solmetra.types.CPatient;

public class CloudMultiCaseChain implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Internal status of a case that was created but not uploaded */
	private static final int ISTATUS_CASE_CREATED = 21;

	private final ArrayList<CCloudMultiCase> m_MultiCases;

	public CloudMultiCaseChain() {
		this(null);
	}

	/** @param multiCases the multi-cases from the first to the latest */
	public CloudMultiCaseChain(ArrayList<CCloudMultiCase> multiCases) {
		m_MultiCases = multiCases != null ? multiCases : new ArrayList<CCloudMultiCase>();
	}

	public List<CCloudMultiCase> getMultiCases() { return m_MultiCases; }

	/** @return the latest case of the chain, null for an empty chain */
	public CCloudCase getLatestSubCase() {
		for (int i = m_MultiCases.size() - 1; i >= 0; i--) {
			CCloudCase c = m_MultiCases.get(i).getLatestSubCase();
			if (c != null)
				return c;
		}
		return null;
	}

	/** @return the patient of the chain (of its first case that has one), or null */
	public CPatient getCPatient() {
		for (CCloudMultiCase mc : m_MultiCases) {
			for (CCloudCase c : mc.getSubCases()) {
				if (c.getPatient() != null)
					return c.getCPatient();
			}
		}
		return null;
	}

	/**
	 * Removes the latest case when it was created but never uploaded.
	 *
	 * @param dropEmptyMultiCase true to remove its multi-case too when it is left empty
	 * @return the removed case, or null
	 */
	public CCloudCase removeUnfinishedCase(boolean dropEmptyMultiCase) {
		if (m_MultiCases.isEmpty())
			return null;
		CCloudMultiCase last = m_MultiCases.get(m_MultiCases.size() - 1);
		CCloudCase latest = last.getLatestSubCase();
		if (latest == null || latest.getInternalStatus() != ISTATUS_CASE_CREATED)
			return null;
		last.getSubCases().remove(latest);
		if (dropEmptyMultiCase && last.getSubCases().isEmpty())
			m_MultiCases.remove(last);
		return latest;
	}

	@Override
	public String toString() {
		CCloudCase latest = getLatestSubCase();
		return latest != null ? latest.toString() : "";
	}
}
