/*
 * Pairs an IdentifierDomainPerson record with the CIdentifierDomain and CPerson it links, which
 * callers attach through the setters after construction. isDirty reflects only the wrapped record,
 * not the attached objects.
 */
package types;

import java.io.Serializable;

import solmetra.types.CPerson;

import melmetra.IdentifierDomainPerson;

public class CIdentifierDomainPerson implements Serializable
{
	private static final long serialVersionUID = 1L;

	IdentifierDomainPerson	m_Idp;
	
	/**
	 * Stays null until setCIdentifierDomain is called; the constructor does not derive it from
	 * m_Idp.
	 */
	CIdentifierDomain		m_IdentifierDomain;
	CPerson					m_Person;
	
	public CIdentifierDomainPerson(IdentifierDomainPerson idp) {
		this.m_Idp = idp;
	}
	
	public IdentifierDomainPerson getIdentifierDomainPerson() {
		return m_Idp;
	}
	
	public boolean isDirty()
	{
		return m_Idp.isDirty();
	}
	  
	public CIdentifierDomain getCIdentifierDomain() {
		return m_IdentifierDomain;
	}
	
	public void setCIdentifierDomain(CIdentifierDomain identifierDomain) {
		this.m_IdentifierDomain = identifierDomain;
	}
	
	public CPerson getCPerson() {
		return m_Person;
	}

	public void setCPerson(CPerson person) {
		this.m_Person = person;
	}

}
