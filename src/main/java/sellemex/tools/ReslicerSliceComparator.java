/*
 * Orders the slices a reslicing of a volume produced by their slice number (attribute 193), lowest
 * first; images without a number come first.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;

public class ReslicerSliceComparator implements Comparator<CDecodedImage> {

	@Override
	public int compare(CDecodedImage a, CDecodedImage b) {
		return Integer.compare(a.getCImage().getIntAttrib(193), b.getCImage().getIntAttrib(193));
	}
}
