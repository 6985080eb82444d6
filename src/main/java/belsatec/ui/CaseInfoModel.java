/*
 * One DDX case as listed in the case table of the DDX export: patient name, lab, case id and the
 * application that made the case. The table reads the values through the getters.
 */
package belsatec.ui;

public class CaseInfoModel {
	private final String m_Name;
	private final String m_LabId;
	private final String m_CaseId;
	private final String m_AppName;

	public CaseInfoModel(String name, String labId, String caseId, String appName) {
		m_Name = name;
		m_LabId = labId;
		m_CaseId = caseId;
		m_AppName = appName;
	}

	public String getName() {
		return m_Name;
	}

	public String getLabId() {
		return m_LabId;
	}

	public String getCaseId() {
		return m_CaseId;
	}

	public String getAppName() {
		return m_AppName;
	}
}
