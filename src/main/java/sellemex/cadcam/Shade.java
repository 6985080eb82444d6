/*
 * A tooth shade of the shade guide (A1, B2 ...): its name and colour, whether it is selected, and
 * the toggle button that shows it. Shades are equal when their names are.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;

import javax.swing.JToggleButton;

public class Shade implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Color shadeColor;
	private boolean selected;
	/** Not serialized; null until setButton is called. */
	private transient JToggleButton togglebutton;

	public Shade(String name, Color shadeColor) {
		this.name = name;
		this.shadeColor = shadeColor;
	}

	public Shade(Shade other) {
		this(other.name, other.shadeColor);
		this.selected = other.selected;
	}

	public String getName() {
		return name;
	}

	public Color getShadeColor() {
		return shadeColor;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if (togglebutton != null)
			togglebutton.setSelected(selected);
	}

	public void setButton(JToggleButton button) {
		this.togglebutton = button;
	}

	public void setButtonEnabled(boolean flag) {
		if (togglebutton != null)
			togglebutton.setEnabled(flag);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Shade && ((Shade) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
