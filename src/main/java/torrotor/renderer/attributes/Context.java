/*
 * The settings of the 3D renderer: its attributes by name, and the colour lookup table the
 * volume is coloured with.
 */
package torrotor.renderer.attributes;

import java.util.LinkedHashMap;

public class Context {

	private final LinkedHashMap<String, Attr> m_Attrs = new LinkedHashMap<String, Attr>();
	private int[] m_ColorLookupTable;

	public void addAttr(Attr attr) {
		m_Attrs.put(attr.getName(), attr);
	}

	/** The attribute of the name, or null. */
	public Attr getAttr(String name) {
		return m_Attrs.get(name);
	}

	/** Sets every attribute back to its initial value. */
	public void initialize() {
		for (Attr attr : m_Attrs.values()) {
			attr.reset();
		}
	}

	public void setColorLookupTable(int[] table) {
		m_ColorLookupTable = table;
	}

	public int[] getColorLookupTable() {
		return m_ColorLookupTable;
	}

	/** True when the volume is shown in false (pseudo) colours, the "Pseudo" attribute. */
	public boolean getFalseColor() {
		Attr attr = m_Attrs.get("Pseudo");
		return attr instanceof ToggleAttr && ((ToggleAttr) attr).getValue();
	}
}
