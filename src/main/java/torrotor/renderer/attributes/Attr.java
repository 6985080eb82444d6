/*
 * A named setting of the 3D renderer, kept in its Context. Subclasses hold one value each and
 * can go back to the value they were created with.
 */
package torrotor.renderer.attributes;

public abstract class Attr {

	private final String m_Name;

	protected Attr(String name) {
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	/** Back to the initial value. */
	public abstract void reset();
}
