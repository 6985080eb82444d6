/*
 * Where a surface model sits on a volume: the image it belongs to, a name, and its position and
 * turn (radians).
 */
package sellemex.melmetra;

import java.io.Serializable;

public class SurfaceParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nImageID;
	protected String m_strName;
	protected double m_dX;
	protected double m_dY;
	protected double m_dZ;
	protected double m_dRotX;
	protected double m_dRotY;
	protected double m_dRotZ;

	public SurfaceParams() {
	}

	/** Copies every stored field; the copy starts clean. */
	public SurfaceParams(SurfaceParams o) {
		m_nImageID = o.m_nImageID;
		m_strName = o.m_strName;
		m_dX = o.m_dX;
		m_dY = o.m_dY;
		m_dZ = o.m_dZ;
		m_dRotX = o.m_dRotX;
		m_dRotY = o.m_dRotY;
		m_dRotZ = o.m_dRotZ;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public String getName() { return m_strName; }
	public void setName(String v) { m_strName = v; m_bIsDirty = true; }
	public double getX() { return m_dX; }
	public void setX(double v) { m_dX = v; m_bIsDirty = true; }
	public double getY() { return m_dY; }
	public void setY(double v) { m_dY = v; m_bIsDirty = true; }
	public double getZ() { return m_dZ; }
	public void setZ(double v) { m_dZ = v; m_bIsDirty = true; }
	public double getRotX() { return m_dRotX; }
	public void setRotX(double v) { m_dRotX = v; m_bIsDirty = true; }
	public double getRotY() { return m_dRotY; }
	public void setRotY(double v) { m_dRotY = v; m_bIsDirty = true; }
	public double getRotZ() { return m_dRotZ; }
	public void setRotZ(double v) { m_dRotZ = v; m_bIsDirty = true; }
}
