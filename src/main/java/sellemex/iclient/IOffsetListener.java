/*
 * Callback of an image view: receives the pan offset of the shown image each time it is checked
 * and clamped.
 */
package sellemex.iclient;

public interface IOffsetListener {

	/**
	 * @param x horizontal offset of the image in view pixels
	 * @param y vertical offset of the image in view pixels
	 */
	public void offSetChanged(int x, int y);
}
