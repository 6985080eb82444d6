/*
 * A serializable record describing a client: its own ID, a certificate ID, a status, a CSR ID, and
 * IP and MAC address strings. The copy constructor duplicates every field. isEqual compares only a
 * subset of the fields, and none of the setters touch the dirty flag.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class RMIClientInfo implements Serializable {

	/**
	 * Fixing the serial version keeps serialized forms readable across builds of this class.
	 */
	private static final long serialVersionUID = 6752091892646998002L;
	private boolean m_bIsDirty = false;

	protected int 		m_RMIClientInfoID;
	protected int 		m_CertificateID;
	protected String 	m_Status;
	protected String 	m_CSRID;
	protected String	m_IPAddress;
	protected String	m_MacAddress; 

	public RMIClientInfo() {
	}

	/**
	 * The ID is read through its getter and the other fields directly. Non-null strings become new
	 * String instances.
	 */
	public RMIClientInfo(RMIClientInfo param) {
		m_RMIClientInfoID = param.getRMIClientInfoID();
		m_CertificateID = param.m_CertificateID;		
		if( param.m_Status != null ) m_Status = new String(param.m_Status);
		if( param.m_CSRID != null ) m_CSRID = new String(param.m_CSRID);
		if( param.m_IPAddress != null ) m_IPAddress = new String(param.m_IPAddress);
		if( param.m_MacAddress != null ) m_MacAddress = new String(param.m_MacAddress);		
	}

	/**
	 * Ignores the own ID, IP and MAC. A null status or CSR ID on o matches any value here, so the
	 * result can depend on argument order: o with status null against this with "X" gives true,
	 * and the reverse gives false.
	 */
	public boolean isEqual( RMIClientInfo o ) {

		if( o.m_CertificateID != this.m_CertificateID ) return false;
		if( o.m_Status != null && o.m_Status.equals(this.m_Status) == false ) return false;
		if( o.m_CSRID != null && o.m_CSRID.equals(this.m_CSRID) == false ) return false;

		// all tested equal...
		return true;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getCertificateID() { return m_CertificateID; }
	public void setCertificateID(int v) { m_CertificateID = v; }

	public String getStatus() { return m_Status; }
	public void setStatus(String v) { m_Status = v; }

	public String getCSRID() { return m_CSRID; }
	public void setCSRID(String v) { m_CSRID = v; }

	public int getRMIClientInfoID() {
		return m_RMIClientInfoID;
	}

	public void setRMIClientInfoID(int RMIClientInfoID) {
		m_RMIClientInfoID = RMIClientInfoID;
	}
	
	public void setIPAddress(String IPAddress) {
		m_IPAddress = IPAddress;
	}
	
	public void setMacAddress(String MacAddress) {
		m_MacAddress = MacAddress;
	}
	
	public String getIPAddress() {
		return m_IPAddress;
	}
	
	public String getMacAddress() {
		return m_MacAddress;
	}
}
