/*
 * A restoration material the order form offers (ceramics, zirconia ...): its name, whether it is
 * selected, and the toggle button that shows it.
 */
package sellemex.cadcam;

import java.io.Serializable;

import javax.swing.JToggleButton;

public class Material implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private boolean selected;
	/** Not serialized; null until setButton is called. */
	private transient JToggleButton togglebutton;

	public Material(String name) {
		this.name = name;
	}

	public Material(Material other) {
		this.name = other.name;
		this.selected = other.selected;
	}

	public String getName() {
		return name;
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
}
