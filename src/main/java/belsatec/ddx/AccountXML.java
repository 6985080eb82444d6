/*
 * A lab account of the practice in the accounts_get reply of the lab-export web service.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "account", strict = false)
public class AccountXML {

	@Element(name = "id", required = false)
	private String id;

	@Element(name = "name", required = false)
	private String name;

	/** @return the lab id, empty if the reply has none */
	public String getId() {
		return id == null ? "" : id;
	}

	public String getName() {
		return name;
	}
}
