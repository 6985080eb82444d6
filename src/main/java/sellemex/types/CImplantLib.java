/*
 * One implant of the implant library as the planning tools use it: the stored ImplantLib record
 * with its sizes in millimetres, colour and model file. A library implant with a model file is
 * "external" (drawn from its file); without one it is a generic cylinder of the given length
 * and diameter. Implant types: 0 generic, 2 generic crown, 6 fixation pin, 7 surgery screw.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;

import sellemex.melmetra.ImplantLib;

public class CImplantLib implements Serializable {

	private static final long serialVersionUID = 1L;

	private ImplantLib m_ImplantLib;

	public CImplantLib(ImplantLib lib) {
		m_ImplantLib = lib;
	}

	/**
	 * A generic implant without model file.
	 * @param length length in mm
	 * @param diameter diameter in mm
	 * @param collarLength collar length in mm
	 * @param implantType implant type
	 * @param color colour of the implant
	 */
	public CImplantLib(double length, double diameter, double collarLength, int implantType, Color color) {
		m_ImplantLib = new ImplantLib();
		m_ImplantLib.setLength(length);
		m_ImplantLib.setCatalogLength(length);
		m_ImplantLib.setTotalLength(length);
		m_ImplantLib.setOcclusalDiameter(diameter);
		m_ImplantLib.setApicalDiameter(diameter);
		m_ImplantLib.setDisplayDiameter(diameter);
		m_ImplantLib.setCatalogDiameter(diameter);
		m_ImplantLib.setCollarLength(collarLength);
		m_ImplantLib.setImplantType(implantType);
		setColor(color);
	}

	public ImplantLib getImplantLib() { return m_ImplantLib; }

	/** @return true when the implant is drawn from its own model file */
	public boolean external() {
		return m_ImplantLib.getSourceFile() != null && !m_ImplantLib.getSourceFile().trim().isEmpty();
	}

	public int getExternalId() { return m_ImplantLib.getExternalID() != 0 ? m_ImplantLib.getExternalID() : m_ImplantLib.getImplantLibID(); }
	public int getImplantType() { return m_ImplantLib.getImplantType(); }
	public boolean isGenericCrown() { return m_ImplantLib.getImplantType() == 2; }

	public String getManufacturer() { return m_ImplantLib.getManufacturer(); }
	public void setManufacturer(String s) { m_ImplantLib.setManufacturer(s); }
	public String getProductLine() { return m_ImplantLib.getProductLine(); }
	public void setProductLine(String s) { m_ImplantLib.setProductLine(s); }
	public String getModel() { return m_ImplantLib.getModel(); }
	public void setModel(String s) { m_ImplantLib.setModel(s); }
	public String getSourceFile() { return m_ImplantLib.getSourceFile(); }

	public Color getColor() { return new Color(m_ImplantLib.getColor(), true); }
	public void setColor(Color c) { m_ImplantLib.setColor(c != null ? c.getRGB() : Color.BLUE.getRGB()); }

	public boolean isFavorite() { return m_ImplantLib.getFavorite() != 0; }
	public void setFavorite(boolean b) { m_ImplantLib.setFavorite(b ? 1 : 0); }
	public void setDeleted(boolean b) { m_ImplantLib.setDeleted(b ? 1 : 0); }

	public double getLength() { return m_ImplantLib.getLength(); }
	public void setLength(double v) { m_ImplantLib.setLength(v); }
	public double getTotalLength() { return m_ImplantLib.getTotalLength() > 0 ? m_ImplantLib.getTotalLength() : m_ImplantLib.getLength(); }
	/** @return the length named in the catalogue, the length when none is given */
	public double getCatalogLength() { return m_ImplantLib.getCatalogLength() > 0 ? m_ImplantLib.getCatalogLength() : m_ImplantLib.getLength(); }
	public double getCatalogDiameter() { return m_ImplantLib.getCatalogDiameter() > 0 ? m_ImplantLib.getCatalogDiameter() : m_ImplantLib.getDisplayDiameter(); }
	public double getCollarLength() { return m_ImplantLib.getCollarLength(); }
	public double getOcclusalDiameter() { return m_ImplantLib.getOcclusalDiameter(); }
	public double getApicalDiameter() { return m_ImplantLib.getApicalDiameter(); }
	public double getDisplayDiameter() { return m_ImplantLib.getDisplayDiameter(); }
	public void setDisplayDiameter(double v) { m_ImplantLib.setDisplayDiameter(v); }
	public double getIntraOsseousLength() { return m_ImplantLib.getIntraOsseousLength(); }
	public double getIntraOsseousDiameter() { return m_ImplantLib.getIntraOsseousDiameter(); }
	public double getPivotHeight() { return m_ImplantLib.getPivotHeight(); }
	public double getExtensionAngle() { return m_ImplantLib.getExtensionAngle(); }
	public String getPlatformDiameter() { return m_ImplantLib.getPlatformDiameter(); }
	public double getDrillTipLength() { return m_ImplantLib.getDrillTipLength(); }

	/** @return e.g. "Maker Line Model 4.1x10.0" for log lines */
	public String toStringShort() {
		return getManufacturer() + " " + getProductLine() + " " + getModel() + " "
				+ String.format(java.util.Locale.ROOT, "%.1fx%.1f", getCatalogDiameter(), getCatalogLength());
	}

	@Override
	public String toString() {
		return getModel() != null ? getModel() : toStringShort();
	}
}
