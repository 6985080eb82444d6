/*
 * Chooses which stack of 2D slice textures draws the volume: the axis the viewer looks along
 * most directly. The textures of an axis are loaded when it is first needed, and all again
 * after new data (reloadNeeded).
 */
package torrotor.renderer;

import javax.vecmath.Point3d;

public class Axis2DRenderer {

	int curAxis = Texture2DVolume.Z_AXIS;
	/** Counts the frames shown since new data; above 1 the data was already shown once. */
	int m_First = 0;
	boolean m_XAxisLoaded = false;
	boolean m_YAxisLoaded = false;
	boolean m_ZAxisLoaded = false;
	boolean reloadNeeded = false;
	Texture2DVolume m_TextureVolume;

	public Axis2DRenderer(Volume volume) {
		m_TextureVolume = new Texture2DVolume(volume, this);
	}

	/** Back to the z axis with nothing loaded. */
	public void reset() {
		curAxis = Texture2DVolume.Z_AXIS;
		m_XAxisLoaded = m_YAxisLoaded = m_ZAxisLoaded = false;
		m_First = 0;
	}

	/**
	 * Picks the axis of the largest component of the view direction (from the volume centre to
	 * the eye) and loads its textures if needed.
	 */
	public void eyePtChanged(Point3d eye) {
		double dx = Math.abs(eye.x - 0.5), dy = Math.abs(eye.y - 0.5), dz = Math.abs(eye.z - 0.5);
		int axis = dx >= dy && dx >= dz ? Texture2DVolume.X_AXIS : (dy >= dz ? Texture2DVolume.Y_AXIS : Texture2DVolume.Z_AXIS);
		curAxis = axis;
		if (reloadNeeded) {
			m_XAxisLoaded = m_YAxisLoaded = m_ZAxisLoaded = false;
			reloadNeeded = false;
		}
		boolean loaded = axis == Texture2DVolume.X_AXIS ? m_XAxisLoaded : (axis == Texture2DVolume.Y_AXIS ? m_YAxisLoaded : m_ZAxisLoaded);
		if (!loaded && m_TextureVolume.m_Volume.hasData()) {
			m_TextureVolume.m_Volume.update();
			m_TextureVolume.loadTexture(axis, false);
			if (axis == Texture2DVolume.X_AXIS) {
				m_XAxisLoaded = true;
			} else if (axis == Texture2DVolume.Y_AXIS) {
				m_YAxisLoaded = true;
			} else {
				m_ZAxisLoaded = true;
			}
		}
		m_First++;
	}
}
