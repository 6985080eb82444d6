/*
 * Wraps an IdentifierDomain and exposes its namespace, universal id and id type as non-null
 * strings, a caret-joined text form, and a loose match in pixCompare. The constructor fills in a
 * missing id type on the wrapped object itself, which marks it dirty; isDirty then reports that
 * object's flag.
 */
package types;

import java.io.Serializable;
import java.util.Optional;

import melmetra.IdentifierDomain;

public class CIdentifierDomain implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped record is held by reference, so edits made through getIdentifierDomain reach
	 * every holder of it.
	 */
	private IdentifierDomain	m_IdentifierDomain;
	
	public CIdentifierDomain(IdentifierDomain identifierDomain)
	{
		m_IdentifierDomain = identifierDomain;
		// The default is set through the setter, so a freshly wrapped domain with no type reports
		// isDirty true.
		if(m_IdentifierDomain.getUniversalIdType() == null)
			m_IdentifierDomain.setUniversalIdType("ISO");
	}
	
	public IdentifierDomain getIdentifierDomain() {
		return m_IdentifierDomain;
	}
	
	public void setIdentifierDomain(IdentifierDomain identifierDomain) {
		this.m_IdentifierDomain = identifierDomain;
	}
	
	public boolean isDirty()
	{
		return m_IdentifierDomain.isDirty();
	}
	  
	@Override
	public String toString() {
		// For namespace "A", universal id "1.2" and type "ISO" this yields "A^1.2^ISO"; null parts
		// appear as empty text.
		return (getNamespaceId() + "^" + getUniversalId() + "^" + getUniversalIdType());
	}
	
	public String getNamespaceId()
	{
		// map turns a null field into an empty Optional, so orElse returns "" rather than null.
		return Optional.of(m_IdentifierDomain)
					   .map(idd -> idd.getNamespaceID())
					   .orElse("");
	}
	
	public String getUniversalId()
	{
		return Optional.of(m_IdentifierDomain)
					   .map(idd -> idd.getUniversalID())
					   .orElse("");
	}
	
	public String getUniversalIdType()
	{
		return Optional.of(m_IdentifierDomain)
					   .map(idd -> idd.getUniversalIdType())
					   .orElse("");
	}
	
	/**
	 * Null fields count as empty. A side with both fields empty never matches, while an empty
	 * field on either side acts as a wildcard when the other field agrees.
	 */
	public boolean pixCompare(CIdentifierDomain identifierDomain) {

		String tnamespaceId = getIdentifierDomain().getNamespaceID();	tnamespaceId = (tnamespaceId != null) ? tnamespaceId : "";
		String tuniversalId = getIdentifierDomain().getUniversalID();	tuniversalId = (tuniversalId != null) ? tuniversalId : "";
		String cnamespaceId = identifierDomain.getIdentifierDomain().getNamespaceID();	cnamespaceId = (cnamespaceId != null) ? cnamespaceId : "";
		String cuniversalId = identifierDomain.getIdentifierDomain().getUniversalID();	cuniversalId = (cuniversalId != null) ? cuniversalId : "";

		// check "empty" namespaceId and universalId
		if ( (tnamespaceId.isEmpty() && tuniversalId.isEmpty()) || (cnamespaceId.isEmpty() && cuniversalId.isEmpty()) ) {
			return false;
		}
		
		// check equal namespaceId and universalId
		if ((tnamespaceId.equals(cnamespaceId)) && (tuniversalId.equals(cuniversalId))) {
			return true;
		}
		
		// Example: "A"/"" against "A"/"X" matches here, but "A"/"X" against "B"/"X" falls through
		// to false.
		if ( tnamespaceId.equals(cnamespaceId) && (tuniversalId.isEmpty() || cuniversalId.isEmpty()) ) {
			return true;
		}

		if ( tuniversalId.equals(cuniversalId) && (tnamespaceId.isEmpty() || cnamespaceId.isEmpty()) ) {
			return true;
		}
		
		// other cases
		return false;
	}
}
