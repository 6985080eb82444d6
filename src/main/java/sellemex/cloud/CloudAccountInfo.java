/*
 * Account information of the cloud user, as the cloud services return it: the account's e-mail and
 * whether ordering is active for it (order status 0 means inactive).
 */
package sellemex.cloud;

import java.io.Serializable;

public class CloudAccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_AccountEmail;
	private int m_OrderStatus;

	public String getAccountEmail() {
		return m_AccountEmail;
	}

	public void setAccountEmail(String accountEmail) {
		m_AccountEmail = accountEmail;
	}

	/** @return the order status of the account, 0 if ordering is inactive */
	public int getOrderStatus() {
		return m_OrderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		m_OrderStatus = orderStatus;
	}
}
