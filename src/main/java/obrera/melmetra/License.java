/*
 * A serializable record of one licence: its IDs (licence, history, unique, external, company,
 * end and factory customer), the licensed software and licence format version, the licensee and
 * dealer data, expiry and creation dates (yyyymmdd) and time, the user count of old formats and
 * the update bookkeeping, which only the server fills. Every setter raises the dirty flag and only
 * setClean lowers it; the copy constructor copies every field and starts clean.
 */
package obrera.melmetra;

import java.io.Serializable;

/**
 * Keeps one licence as a serializable bean whose dirty flag tells a caller whether any setter has
 * run since construction or the last setClean. Ten of the 24 fields have only getters, so they
 * change only through the copy constructor, deserialization or a subclass, since the fields are
 * protected. The flag is not transient, so Java serialization carries it too, and a licence sent
 * while dirty arrives dirty.
 */
public class License implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts false, so a fresh or copied licence counts as unchanged; a setter call that stores
	 * the value already held still raises it.
	 */
	private boolean m_bIsDirty = false;

	protected int		m_nLicenseID;
	protected int		m_nHistoryID;
	protected int		m_nStatus;
	protected int		m_nUpdatedBy;
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected int		m_nExpiryDate;
	protected int		m_nNumberUsers;
	protected String	m_strName;
	protected String	m_strEmail;
	protected String	m_strDealer;
	protected String	m_strComments;
	protected String	m_strSerialNumber;
	protected String	m_strCountry;
	protected int		m_nSoftwareID;
	protected int		m_nVersion;
	protected int		m_nCreationDate;
	protected int		m_nCreationTime;
	protected int		m_nSubscriptionPeriod;
	protected String	m_strExternalID;
	protected String	m_strCompID;
	protected String	m_strEndCustomerID;
	protected String	m_strFactoryCustomerID;
	protected String	m_strUniqueID;

	public License() {
	}

	/**
	 * Copies the fields one by one and leaves the dirty flag at its initial false, so the copy
	 * reports only edits made to it afterwards; a null o throws NullPointerException.
	 */
	public License(License o) {
		m_nLicenseID = o.m_nLicenseID;
		m_nHistoryID = o.m_nHistoryID;
		m_nStatus = o.m_nStatus;
		m_nUpdatedBy = o.m_nUpdatedBy;
		m_nUpdatedDate = o.m_nUpdatedDate;
		m_nUpdatedTime = o.m_nUpdatedTime;
		m_nExpiryDate = o.m_nExpiryDate;
		m_nNumberUsers = o.m_nNumberUsers;
		m_strName = o.m_strName;
		m_strEmail = o.m_strEmail;
		m_strDealer = o.m_strDealer;
		m_strComments = o.m_strComments;
		m_strSerialNumber = o.m_strSerialNumber;
		m_strCountry = o.m_strCountry;
		m_nSoftwareID = o.m_nSoftwareID;
		m_nVersion = o.m_nVersion;
		m_nCreationDate = o.m_nCreationDate;
		m_nCreationTime = o.m_nCreationTime;
		m_nSubscriptionPeriod = o.m_nSubscriptionPeriod;
		m_strExternalID = o.m_strExternalID;
		m_strCompID = o.m_strCompID;
		m_strEndCustomerID = o.m_strEndCustomerID;
		m_strFactoryCustomerID = o.m_strFactoryCustomerID;
		m_strUniqueID = o.m_strUniqueID;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * The only way to lower the flag, and no field is touched; until it is called, isDirty stays
	 * true after any setter, even if later setters restore the old values.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getLicenseID() { return m_nLicenseID; }
	public void setLicenseID(int v) { m_nLicenseID = v; m_bIsDirty = true; }

	/**
	 * The history, status and update fields have no setters; on a plain License they stay 0 unless
	 * copied from another licence or read from a serialized one.
	 */
	public int getHistoryID() { return m_nHistoryID; }

	public int getStatus() { return m_nStatus; }

	public int getUpdatedBy() { return m_nUpdatedBy; }

	public int getUpdatedDate() { return m_nUpdatedDate; }

	public int getUpdatedTime() { return m_nUpdatedTime; }

	/** Expiry as yyyymmdd; 0 means the licence does not expire. */
	public int getExpiryDate() { return m_nExpiryDate; }
	/**
	 * Accepts any int without a range check; because yyyymmdd puts the year first, a later day
	 * gives a larger int and plain integer comparison orders expiry dates.
	 */
	public void setExpiryDate(int v) { m_nExpiryDate = v; m_bIsDirty = true; }

	public int getNumberUsers() { return m_nNumberUsers; }
	public void setNumberUsers(int v) { m_nNumberUsers = v; m_bIsDirty = true; }

	public String getName() { return m_strName; }
	public void setName(String v) { m_strName = v; m_bIsDirty = true; }

	public String getEmail() { return m_strEmail; }
	public void setEmail(String v) { m_strEmail = v; m_bIsDirty = true; }

	public String getDealer() { return m_strDealer; }
	public void setDealer(String v) { m_strDealer = v; m_bIsDirty = true; }

	public String getComments() { return m_strComments; }
	public void setComments(String v) { m_strComments = v; m_bIsDirty = true; }

	public String getSerialNumber() { return m_strSerialNumber; }

	public String getCountry() { return m_strCountry; }
	public void setCountry(String v) { m_strCountry = v; m_bIsDirty = true; }

	public int getSoftwareID() { return m_nSoftwareID; }
	public void setSoftwareID(int v) { m_nSoftwareID = v; m_bIsDirty = true; }

	public int getVersion() { return m_nVersion; }
	public void setVersion(int v) { m_nVersion = v; m_bIsDirty = true; }

	public int getCreationDate() { return m_nCreationDate; }
	public void setCreationDate(int v) { m_nCreationDate = v; m_bIsDirty = true; }

	public int getCreationTime() { return m_nCreationTime; }
	public void setCreationTime(int v) { m_nCreationTime = v; m_bIsDirty = true; }

	public int getSubscriptionPeriod() { return m_nSubscriptionPeriod; }

	public String getExternalID() { return m_strExternalID; }
	public void setExternalID(String v) { m_strExternalID = v; m_bIsDirty = true; }

	/**
	 * The company, end customer and factory customer IDs are strings and, like the subscription
	 * period and serial number, can only be filled through the copy constructor, a subclass or
	 * deserialization.
	 */
	public String getCompID() { return m_strCompID; }

	public String getEndCustomerID() { return m_strEndCustomerID; }

	public String getFactoryCustomerID() { return m_strFactoryCustomerID; }

	public String getUniqueID() { return m_strUniqueID; }
	/**
	 * Unlike the company and customer IDs, the unique and external IDs have setters, and setting
	 * either marks the licence dirty.
	 */
	public void setUniqueID(String v) { m_strUniqueID = v; m_bIsDirty = true; }
}
