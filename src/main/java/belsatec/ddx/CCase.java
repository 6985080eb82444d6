/*
 * A single case as returned by the case detail and new-case requests of the lab-export web
 * service; it has the fields of a listed case.
 */
package belsatec.ddx;

import org.simpleframework.xml.Root;

@Root(name = "case", strict = false)
public class CCase extends CaseXML {

	@Override
	public String toString() {
		return "case " + getCase_id() + " lab " + getLab_id() + " practice " + getPractice_id();
	}
}
