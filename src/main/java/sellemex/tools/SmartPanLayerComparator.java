/*
 * Orders the images of a smart pan stack by their layer (attribute 170) and then by their slice
 * (attribute 174), lowest first; images without a value come first.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;

public class SmartPanLayerComparator implements Comparator<CDecodedImage> {

	@Override
	public int compare(CDecodedImage a, CDecodedImage b) {
		int c = Integer.compare(a.getCImage().getIntAttrib(170), b.getCImage().getIntAttrib(170));
		return c != 0 ? c : Integer.compare(a.getCImage().getIntAttrib(174), b.getCImage().getIntAttrib(174));
	}
}
