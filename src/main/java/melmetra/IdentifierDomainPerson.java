/*
 * Holds one link record made of a pid id, an identifier id, a person id and a pix id string, with
 * the same dirty tracking as IdentifierDomain: setters mark it dirty, while the constructors and
 * setClean leave it clean. isEqual compares the three integers exactly and the string null-aware,
 * ignoring the dirty flag.
 */
package melmetra;

import java.io.Serializable;

public class IdentifierDomainPerson implements Serializable {
  private boolean	m_bIsDirty;

  public IdentifierDomainPerson(){
    m_bIsDirty = false;
  }

  /**
   * Starts clean regardless of the source's flag; only the string needs a null check, and the
   * integers are copied as they are.
   */
  public IdentifierDomainPerson(IdentifierDomainPerson ihepersoniddom){
    m_bIsDirty = false;

    this.m_nPidID = ihepersoniddom.m_nPidID;
    this.m_nIdentifierID = ihepersoniddom.m_nIdentifierID;
    this.m_nPersonID = ihepersoniddom.m_nPersonID;
    if(ihepersoniddom.m_strPixID != null)
      m_strPixID = new String(ihepersoniddom.m_strPixID);
  }

  public boolean isEqual(IdentifierDomainPerson ihepersoniddom){
    if(ihepersoniddom.m_nPidID != m_nPidID)
      return false;
    if(ihepersoniddom.m_nIdentifierID != m_nIdentifierID)
      return false;
    if(ihepersoniddom.m_nPersonID != m_nPersonID)
      return false;
    // Fails when exactly one side's pix id is null; if both are null the next check is skipped and
    // the records can still be equal.
    if((ihepersoniddom.m_strPixID != null) && (m_strPixID == null) || (ihepersoniddom.m_strPixID == null) && (m_strPixID != null))
      return false;
    if((ihepersoniddom.m_strPixID != null) && ihepersoniddom.m_strPixID.equals(m_strPixID) == false)
      return false;
    return true;
  }

  public boolean isDirty(){
    return m_bIsDirty;
  }

  public void setClean(){
    m_bIsDirty = false;
  }

  public int getPidID(){
    return m_nPidID;
  }

  public void setPidID(int nPidID){
    m_nPidID = nPidID;
    m_bIsDirty = true;
  }

  public int getIdentifierID(){
    return m_nIdentifierID;
  }

  public void setIdentifierID(int nIdentifierID){
    m_nIdentifierID = nIdentifierID;
    m_bIsDirty = true;
  }

  public int getPersonID(){
    return m_nPersonID;
  }

  public void setPersonID(int nPersonID){
    m_nPersonID = nPersonID;
    m_bIsDirty = true;
  }

  public String getPixID(){
    return m_strPixID;
  }

  /**
   * Passing the same value, or null, still sets the dirty flag.
   */
  public void setPixID(String strPixID){
    m_strPixID = strPixID;
    m_bIsDirty = true;
  }

  protected int		m_nPidID;
  protected int		m_nIdentifierID;
  protected int		m_nPersonID;
  protected String	m_strPixID;

  public static final short	IDX_PidID = 0;
  public static final short	IDX_IdentifierID = 1;
  public static final short	IDX_PersonID = 2;
  public static final short	IDX_PixID = 3;
  public static final short	LEN_PixID = 100;
  /**
   * Matches the four IDX_ constants, 0 to 3.
   */
  public static final short	NUM_FIELDS = 4;
}
