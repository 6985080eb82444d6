/*
 * Change of the image data of the 3D module (volume loaded, levels, filters, ...): the id says
 * what changed; the cube id names the volume it concerns (0 = the main volume).
 */
package torrotor.event;

import java.util.EventObject;

public class ImageChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private final int m_CubeId;

	public ImageChangeEvent(Object source, int id) {
		this(source, id, 0);
	}

	public ImageChangeEvent(Object source, int id, int cubeId) {
		super(source);
		m_ID = id;
		m_CubeId = cubeId;
	}

	public int getID() {
		return m_ID;
	}

	public int getCubeId() {
		return m_CubeId;
	}
}
