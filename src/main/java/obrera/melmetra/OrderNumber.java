/*
 * A serializable record of one order number a licence was sold under. The setter raises the dirty
 * flag; the copy constructor starts clean.
 */
package obrera.melmetra;

import java.io.Serializable;

public class OrderNumber implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected String m_strOrderNumber;

	public OrderNumber() {
	}

	public OrderNumber(OrderNumber o) {
		m_strOrderNumber = o.m_strOrderNumber;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public String getOrderNumber() { return m_strOrderNumber; }
	public void setOrderNumber(String v) { m_strOrderNumber = v; m_bIsDirty = true; }
}
