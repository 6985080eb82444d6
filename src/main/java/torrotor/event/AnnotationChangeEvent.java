/*
 * Change of the annotations of a 3D view: the source is the annotation model, the id says what
 * changed; optionally the key of the UI it concerns.
 */
package torrotor.event;

import java.util.EventObject;

public class AnnotationChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private final String m_ModuleKey;

	public AnnotationChangeEvent(Object source, int id) {
		this(source, id, null);
	}

	public AnnotationChangeEvent(Object source, int id, String moduleKey) {
		super(source);
		m_ID = id;
		m_ModuleKey = moduleKey;
	}

	public int getID() {
		return m_ID;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}
}
