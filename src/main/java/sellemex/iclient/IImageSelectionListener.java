/*
 * Callback for the image selection of an imaging overview: receives the images selected after each
 * change.
 */
package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CImage;

public interface IImageSelectionListener {

	/**
	 * @param selection the images now selected, may be empty
	 */
	public void selectionChanged(LinkedList<CImage> selection);
}
