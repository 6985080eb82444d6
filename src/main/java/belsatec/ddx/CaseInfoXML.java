/*
 * The case list of a cases_get reply of the lab-export web service.
 */
package belsatec.ddx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class CaseInfoXML {

	@ElementList(name = "cases", entry = "case", required = false)
	private List<CaseXML> caseList = new ArrayList<CaseXML>();

	public List<CaseXML> getCaseList() {
		return caseList;
	}

	public void setCaseList(List<CaseXML> list) {
		caseList = list;
	}
}
