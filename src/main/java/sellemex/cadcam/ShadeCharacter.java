/*
 * A characterization of one area of a tooth's shade (e.g. "translucent edge"): the number of the
 * area, where its number is shown on the tooth picture, the description, and its state on the
 * picture (2 being edited, 3 stored with the restoration).
 */
package sellemex.cadcam;

import java.io.Serializable;

public class ShadeCharacter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The dialog showing the area; not serialized. */
	private transient IToothSelector parent;
	private final int areaNumber;
	private final int areaX;
	private final int areaY;
	private String description;
	private int state;

	/**
	 * @param parent dialog showing the tooth picture
	 * @param areaNumber number of the area, from 1
	 * @param x position of the area's number on the picture
	 */
	public ShadeCharacter(IToothSelector parent, int areaNumber, int x, int y) {
		this.parent = parent;
		this.areaNumber = areaNumber;
		this.areaX = x;
		this.areaY = y;
	}

	/** Sets the dialog that shows the area (after the character was stored or copied). */
	public void resetParent(IToothSelector parent) {
		this.parent = parent;
	}

	public int getAreaNumber() {
		return areaNumber;
	}

	public int getAreaX() {
		return areaX;
	}

	public int getAreaY() {
		return areaY;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getState() {
		return state;
	}

	/** Sets the state and repaints the picture showing the area. */
	public void setState(int state) {
		this.state = state;
		if (parent != null)
			parent.repaintToothArea();
	}
}
