/*
 * Holds one identifier domain as an integer id, a namespace, a universal id and a universal id
 * type, and tracks whether it changed since creation or the last setClean. Every setter marks it
 * dirty even when the value is unchanged, while both constructors start clean. isEqual compares
 * all four fields with null-aware rules, and the static constants give each field an index, a LEN_
 * value for each string field and the field count.
 */
package melmetra;

import java.io.Serializable;

public class IdentifierDomain implements Serializable {
  private boolean	m_bIsDirty;

  public IdentifierDomain(){
    m_bIsDirty = false;
  }

  /**
   * Copies every field from the source but starts clean even if the source was dirty; a null
   * source throws NullPointerException.
   */
  public IdentifierDomain(IdentifierDomain iheiddomain){
    m_bIsDirty = false;

    this.m_nIdentifierID = iheiddomain.m_nIdentifierID;
    if(iheiddomain.m_strNamespaceID != null)
      m_strNamespaceID = new String(iheiddomain.m_strNamespaceID);
    if(iheiddomain.m_strUniversalID != null)
      m_strUniversalID = new String(iheiddomain.m_strUniversalID);
    if(iheiddomain.m_strUniversalIdType != null)
      m_strUniversalIdType = new String(iheiddomain.m_strUniversalIdType);
  }

  /**
   * Two string fields match only when both are null or both hold equal text; a null on one side
   * only returns false before equals is tried. The dirty flag is not compared.
   */
  public boolean isEqual(IdentifierDomain iheiddomain){
    if(iheiddomain.m_nIdentifierID != m_nIdentifierID)
      return false;
    // && binds tighter than ||, so this reads as (theirs set and ours null) or (theirs null and
    // ours set).
    if((iheiddomain.m_strNamespaceID != null) && (m_strNamespaceID == null) || (iheiddomain.m_strNamespaceID == null) && (m_strNamespaceID != null))
      return false;
    if((iheiddomain.m_strNamespaceID != null) && iheiddomain.m_strNamespaceID.equals(m_strNamespaceID) == false)
      return false;
    if((iheiddomain.m_strUniversalID != null) && (m_strUniversalID == null) || (iheiddomain.m_strUniversalID == null) && (m_strUniversalID != null))
      return false;
    if((iheiddomain.m_strUniversalID != null) && iheiddomain.m_strUniversalID.equals(m_strUniversalID) == false)
      return false;
    if((iheiddomain.m_strUniversalIdType != null) && (m_strUniversalIdType == null) || (iheiddomain.m_strUniversalIdType == null) && (m_strUniversalIdType != null))
      return false;
    if((iheiddomain.m_strUniversalIdType != null) && iheiddomain.m_strUniversalIdType.equals(m_strUniversalIdType) == false)
      return false;
    return true;
  }

  public boolean isDirty(){
    return m_bIsDirty;
  }

  /**
   * The only method that clears the flag after construction.
   */
  public void setClean(){
    m_bIsDirty = false;
  }

  public int getIdentifierID(){
    return m_nIdentifierID;
  }

  public void setIdentifierID(int nIdentifierID){
    m_nIdentifierID = nIdentifierID;
    m_bIsDirty = true;
  }

  public String getNamespaceID(){
    return m_strNamespaceID;
  }

  public void setNamespaceID(String strNamespaceID){
    m_strNamespaceID = strNamespaceID;
    m_bIsDirty = true;
  }

  public String getUniversalID(){
    return m_strUniversalID;
  }

  public void setUniversalID(String strUniversalID){
    m_strUniversalID = strUniversalID;
    m_bIsDirty = true;
  }

  public String getUniversalIdType(){
    return m_strUniversalIdType;
  }

  public void setUniversalIdType(String strUniversalIdType){
    m_strUniversalIdType = strUniversalIdType;
    m_bIsDirty = true;
  }

  protected int		m_nIdentifierID;
  protected String	m_strNamespaceID;
  protected String	m_strUniversalID;
  protected String	m_strUniversalIdType;

  public static final short	IDX_IdentifierID = 0;
  public static final short	IDX_NamespaceID = 1;
  public static final short	IDX_UniversalID = 2;
  public static final short	IDX_UniversalIdType = 3;
  public static final short	LEN_NamespaceID = 200;
  public static final short	LEN_UniversalID = 200;
  public static final short	LEN_UniversalIdType = 10;
  /**
   * Equals the number of IDX_ constants, which run from 0 to 3.
   */
  public static final short	NUM_FIELDS = 4;

}
