/*
 * A serializable result object for a licence-style check: a user count and maximum, a data string
 * and its hash, an integer time, an error code and optional extra data. A static table maps each
 * error code to English text for display. toString prints every field but passes the hash and
 * extra data through StrTools.hideMiddleString. cleanInternals blanks the data and hash and
 * returns the same instance, so it can be chained onto a return expression.
 */
package ralradex.melmetra;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ralradex.tools.StrTools;

public class SmartInterfaceLicData implements Serializable {

	private static final long serialVersionUID = 1L;	// needed for Serializable

	public enum ErrorCodes {
		SMART_INT_NO_ERROR,
		SMART_INT_GENERAL_ERROR,
		SMART_INT_QUOTA_FULL,
		SMART_INT_DB_ERROR,
		SMART_INT_VALUE_ERROR,
		SMART_INT_LICENSE_EXPIRED,
		SMART_INT_LICENSE_CODE_EMPTY,
		SMART_INT_PARSE_ERROR,
		SMART_INT_QUOTA_INTERNAL_ERROR,
		SMART_INT_LICENSE_NOT_ACTIVATED
	}

	/**
	 * Filled once by the static block below, with one entry for every ErrorCodes constant.
	 */
	public static Map<SmartInterfaceLicData.ErrorCodes, String> errorCodesText = new HashMap<SmartInterfaceLicData.ErrorCodes, String>();
	static {
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_NO_ERROR, "No error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_GENERAL_ERROR, "General error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_QUOTA_FULL, "Quota full" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_DB_ERROR, "Database error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_VALUE_ERROR, "Internal value error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_LICENSE_EXPIRED, "License expired error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_LICENSE_CODE_EMPTY, "License code empty error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_PARSE_ERROR, "Parse error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_QUOTA_INTERNAL_ERROR, "Quota internal error" );
		errorCodesText.put( SmartInterfaceLicData.ErrorCodes.SMART_INT_LICENSE_NOT_ACTIVATED, "License not activated error" );
	}

	/**
	 * A code missing from the table falls back to string concatenation. That yields the constant's
	 * name, or "null" for a null code, since HashMap lookup of null finds nothing here.
	 */
	public static String getErrorString(SmartInterfaceLicData.ErrorCodes errorCode) {
		String s = errorCodesText.get(errorCode);
		if (s == null) {
			return "" + errorCode;
		}
		return s;
	}

	public int m_userCount;
	public int m_userMax;
	public String m_dbData;
	public String m_dbDataHash;
	public int m_now;
	public ErrorCodes m_errorCode;
	public String m_extraData;

	/**
	 * Strings start as empty rather than null except the extra data, so toString never prints
	 * "null" for the data or hash of a fresh object.
	 */
	public SmartInterfaceLicData() {
		m_userCount = 0;
		m_userMax = 0;
		m_dbData = "";
		m_dbDataHash = "";
		m_now = 0;
		m_errorCode = ErrorCodes.SMART_INT_NO_ERROR;
		m_extraData = null;
	}

	public SmartInterfaceLicData cleanInternals() {
		m_dbData = "";
		m_dbDataHash = "";
		return this;
	}

	@Override
	public String toString() {
		// m_dbData is printed in full, while the hash and extra data are partly hidden. The error
		// code appears both as its name and as its table text.
		return "{SmartInterfaceLicData: m_userCount=" + m_userCount + ", m_userMax=" + m_userMax + ", m_dbData=" + m_dbData + ", m_dbDataHash=" + StrTools.hideMiddleString(m_dbDataHash, 2) + ", m_now=" + m_now + ", m_errorCode=" + m_errorCode + ": " + getErrorString(m_errorCode) + ", m_extraData=" + StrTools.hideMiddleString(m_extraData, 4) + " }";
	}
}
