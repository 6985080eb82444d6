/*
 * The accounts_get reply of the lab-export web service: the labs the practice is connected to.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class AccountsInfoXML {

	@ElementList(name = "accounts", entry = "account", required = false)
	private List<AccountXML> accountList;

	public List<AccountXML> getAccountList() {
		return accountList;
	}
}
