/*
 * A serializable record of an integer ID, a key string, a note string and an integer last-used
 * value, with a dirty flag. Every setter raises the flag and only setClean lowers it, so callers
 * can tell whether a record changed since it was last marked clean. The IDX_ constants number the
 * four fields in declaration order, and NUM_FIELDS is their count.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class ApiKey implements Serializable {
	/**
	 * Not copied by the copy constructor and not compared by isEqual, so a fresh copy always
	 * starts clean.
	 */
	private boolean m_bIsDirty = false;

	public static final short LEN_ApiKey = 255;
	public static final short LEN_Note = 255;
	
	public static final short IDX_ID = 0;
	public static final short IDX_ApiKey = 1;
	public static final short IDX_Note = 2;
	public static final short IDX_LastUsed = 3;
	public static final short NUM_FIELDS = 4;
	
	protected int 		m_nID;
	protected String 	m_strApiKey;
	protected String 	m_strNote;
	protected int 		m_nLastUsed;

	public ApiKey() {
	}
	
	/**
	 * Strings are duplicated into new String instances only when non-null, so null fields stay
	 * null in the copy.
	 */
	public ApiKey(ApiKey param) {
		m_nID = param.m_nID;
		if( param.m_strApiKey != null ) m_strApiKey = new String(param.m_strApiKey);
		if( param.m_strNote != null ) m_strNote = new String(param.m_strNote);
		m_nLastUsed = param.m_nLastUsed;
	}
	
	/**
	 * Compares all four fields, and two null strings count as equal, so a null key equals a null
	 * key but not "a". The argument itself must not be null.
	 */
	public boolean isEqual( ApiKey o ) {
		if( o.m_nID != this.m_nID ) return false;

		if( o.m_strApiKey != null && this.m_strApiKey == null ) return false;
		if( o.m_strApiKey == null && this.m_strApiKey != null ) return false;
		if( o.m_strApiKey != null && o.m_strApiKey.equals(this.m_strApiKey) == false ) return false;
		if( o.m_strNote != null && this.m_strNote == null ) return false;
		if( o.m_strNote == null && this.m_strNote != null ) return false;
		if( o.m_strNote != null && o.m_strNote.equals(this.m_strNote) == false ) return false;
		if( o.m_nLastUsed != this.m_nLastUsed ) return false;

		// all tested equal...
		return true;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getID() { return m_nID; }
	public void setID(int v) { m_nID = v; m_bIsDirty = true; }
	
	public String getApiKey() { return m_strApiKey; }
	public void setApiKey(String v) { m_strApiKey = v; m_bIsDirty = true; }
	
	public String getNote() { return m_strNote; }
	public void setNote(String v) { m_strNote = v; m_bIsDirty = true; }
	
	public int getLastUsed() { return m_nLastUsed; }
	public void setLastUsed(int v) { m_nLastUsed = v; m_bIsDirty = true; }
}
