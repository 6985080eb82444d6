/*
 * A dental material that notes can refer to: its id, name and status.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Stores one material row as a mutable bean. The no-argument constructor leaves ID and status at 0
 * and the name null, and the copy constructor makes a separate object with the same three values,
 * so later setter calls on either do not affect the other.
 */
public class Material implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nMaterialID;
	private String m_strMaterialName;
	private int m_nStatus;

	public Material() {
	}

	/** Copy constructor. */
	public Material(Material other) {
		m_nMaterialID = other.m_nMaterialID;
		m_strMaterialName = other.m_strMaterialName;
		m_nStatus = other.m_nStatus;
	}

	public int getMaterialID() {
		return m_nMaterialID;
	}

	public void setMaterialID(int materialID) {
		m_nMaterialID = materialID;
	}

	public String getMaterialName() {
		return m_strMaterialName;
	}

	public void setMaterialName(String materialName) {
		m_strMaterialName = materialName;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
