/*
 * One case of the lab-export web service as listed in its XML replies (element "case"): ids of
 * the case, lab and practice, the patient and the application that created the case.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "case", strict = false)
public class CaseXML {

	@Element(name = "id", required = false)
	protected String case_id;

	@Element(name = "lab_id", required = false)
	protected String lab_id;

	@Element(name = "practice_id", required = false)
	protected String practice_id;

	@Element(name = "patient_name", required = false)
	protected String patient_name;

	@Element(name = "patient_external_id", required = false)
	protected String patient_external_id;

	@Element(name = "app_name", required = false)
	protected String appName;

	@Element(name = "status", required = false)
	protected String status;

	public String getCase_id() {
		return case_id;
	}

	public void setCase_id(String caseId) {
		case_id = caseId;
	}

	public String getLab_id() {
		return lab_id;
	}

	public void setLab_id(String labId) {
		lab_id = labId;
	}

	public String getPractice_id() {
		return practice_id;
	}

	public void setPractice_id(String practiceId) {
		practice_id = practiceId;
	}

	/** @return the patient name, empty if the reply has none */
	public String getPatient_name() {
		return patient_name == null ? "" : patient_name;
	}

	public String getPatient_external_id() {
		return patient_external_id;
	}

	public String getAppName() {
		return appName;
	}

	public String getStatus() {
		return status;
	}
}
