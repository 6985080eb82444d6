/*
 * Tells the kinds of images apart by their type and sub type.
 */
package sellemex.tools;

import sellemex.types.CImage;

public class ImageTypeUtil {

	private ImageTypeUtil() {
	}

	/**
	 * @return true for two-dimensional images: panoramic (1), cephalometric (2), intraoral (3),
	 *         photos (4), other 2D images (7) and the 2D images made of a volume (type 5 other than
	 *         the volume itself, sub type 1)
	 */
	public static boolean is2DImage(CImage cimage) {
		switch (cimage.getImageType()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
			return true;
		case 5:
			return cimage.getImageInfo().getImageSubType() != 1;
		default:
			return false;
		}
	}
}
