/*
 * One licensed module or feature as the running licence check sees it: its code, how many users
 * may hold it at once, its expiry date (yyyymmdd, 0 for none), extra data and the sub-feature
 * codes it brings. addUser and removeUser count the users holding it. A site module (users -1)
 * and a date module (users -2) are not limited by count; any other type code or a count of 0
 * admits nobody, and no one is admitted once the expiry date has passed.
 */
package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

public class LicensedFeature implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int m_nCode;
	private final int m_nNumberUsers;
	private final int m_nExpiryDate;
	private final String m_strExtraData;
	private LinkedList<FeatureCode> m_SubFeatures = new LinkedList<FeatureCode>();
	/** Users holding the feature now. */
	private int m_nUsers = 0;

	public LicensedFeature(int code, int numberUsers, int expiryDate, String extraData)
	{
		m_nCode = code;
		m_nNumberUsers = numberUsers;
		m_nExpiryDate = expiryDate;
		m_strExtraData = extraData;
	}

	public LicensedFeature(int code, int numberUsers, int expiryDate)
	{
		this(code, numberUsers, expiryDate, null);
	}

	public LicensedFeature(FeatureCode code, int numberUsers, int expiryDate)
	{
		this(code.intValue(), numberUsers, expiryDate, null);
	}

	public int getIntCode()
	{
		return m_nCode;
	}

	public int getNumberUsers()
	{
		return m_nNumberUsers;
	}

	public int getExpiryDate()
	{
		return m_nExpiryDate;
	}

	public String getExtraData()
	{
		return m_strExtraData;
	}

	public LinkedList<FeatureCode> getSubFeatures()
	{
		return m_SubFeatures;
	}

	public void setSubFeatures(LinkedList<FeatureCode> subFeatures)
	{
		m_SubFeatures = subFeatures == null ? new LinkedList<FeatureCode>() : subFeatures;
	}

	private boolean isExpired()
	{
		return m_nExpiryDate != 0 && m_nExpiryDate < RxTimeTools.getDateInt();
	}

	/**
	 * Takes one user place if the feature has not expired and a place is free.
	 * @return true if the user now holds the feature
	 */
	public synchronized boolean addUser()
	{
		if (isExpired())
			return false;
		boolean unlimited = m_nNumberUsers == FeatureCode.SITE_MODULE || m_nNumberUsers == FeatureCode.DATE_MODULE;
		if (!unlimited && m_nUsers >= m_nNumberUsers)
			return false;
		m_nUsers++;
		return true;
	}

	/** Frees one user place; nothing happens when no one holds the feature. */
	public synchronized void removeUser()
	{
		if (m_nUsers > 0)
			m_nUsers--;
	}

	/**
	 * The feature's users, expiry, current users and extra data on one line, each part after
	 * the given indent.
	 */
	public static String prettyString(LicensedFeature f, String indent)
	{
		String users = f.m_nNumberUsers == FeatureCode.SITE_MODULE ? "site" : String.valueOf(f.m_nNumberUsers);
		return indent + "users: " + users + indent + "in use: " + f.m_nUsers + indent + "expiry: "
				+ (f.m_nExpiryDate == 0 ? "none" : String.valueOf(f.m_nExpiryDate)) + indent + "extra data: "
				+ f.m_strExtraData + "\n";
	}
}
