/*
 * One abutment of the abutment library as the planning tools use it: the stored AbutmentLib
 * record with its connection, sizes in millimetres, colour and model file.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;

import sellemex.melmetra.AbutmentLib;

/**
 * Every getter reads the wrapped record at call time, so changes made to it show up here.
 */
public class CAbutmentLib implements Serializable {

	private static final long serialVersionUID = 1L;

	private AbutmentLib m_AbutmentLib;

	public CAbutmentLib(AbutmentLib lib) {
		m_AbutmentLib = lib;
	}

	public AbutmentLib getAbutmentLib() { return m_AbutmentLib; }

	/**
	 * An external id of 0 falls back to the library record's own id.
	 */
	public int getExternalId() { return m_AbutmentLib.getExternalID() != 0 ? m_AbutmentLib.getExternalID() : m_AbutmentLib.getAbutmentLibID(); }
	public int getAbutmentType() { return m_AbutmentLib.getAbutmentType(); }
	public String getManufacturer() { return m_AbutmentLib.getManufacturer(); }
	public String getProductLine() { return m_AbutmentLib.getProductLine(); }
	public String getModel() { return m_AbutmentLib.getModel(); }
	public String getConnection() { return m_AbutmentLib.getConnection(); }
	public String getSourceFile() { return m_AbutmentLib.getSourceFile(); }

	/**
	 * The stored int keeps alpha in its high byte, which the true flag reads.
	 */
	public Color getColor() { return new Color(m_AbutmentLib.getColor(), true); }
	/**
	 * A null colour is stored as gray rather than left unset.
	 */
	public void setColor(Color c) { m_AbutmentLib.setColor(c != null ? c.getRGB() : Color.GRAY.getRGB()); }
	public void setDeleted(boolean b) { m_AbutmentLib.setDeleted(b ? 1 : 0); }

	public double getAbutmentLength() { return m_AbutmentLib.getAbutmentLength(); }
	public double getCollarLength() { return m_AbutmentLib.getCollarLength(); }
	public double getPlatformDiameter() { return m_AbutmentLib.getPlatformDiameter(); }
	/**
	 * A display diameter that is zero or negative falls back to the platform diameter.
	 */
	public double getDisplayDiameter() { return m_AbutmentLib.getDisplayDiameter() > 0 ? m_AbutmentLib.getDisplayDiameter() : m_AbutmentLib.getPlatformDiameter(); }
	public double getExtensionAngle() { return m_AbutmentLib.getExtensionAngle(); }
	public double getExtensionHeight() { return m_AbutmentLib.getExtensionHeight(); }
	public double getImplantOverlap() { return m_AbutmentLib.getImplantOverlap(); }

	@Override
	public String toString() {
		// Without a model name the label is manufacturer and product line joined by a space.
		return getModel() != null ? getModel() : getManufacturer() + " " + getProductLine();
	}
}
