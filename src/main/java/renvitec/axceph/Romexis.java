/*
 * The imaging program's part of the integration: the files through which the tracing program
 * answers (its results and its status), relative to the integration folder.
 */
package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Host", strict = false)
public class Romexis
{
	@Element(name = "ResultFile", required = false)
	private String m_ResultFile = IntegrationController.RESULT_XML;

	@Element(name = "StatusFile", required = false)
	private String m_StatusFile = IntegrationController.STATUS_XML;
}
