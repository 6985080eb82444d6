/*
 * Returns true only for a non-null decoded image that has image info, image type 4 and image
 * source 10.
 */
package vallanix.patient;

import sellemex.types.CDecodedImage;

public class FilesPanelFxUtils {
	
	/**
	 * check if image is snapshot taken with emerald camera
	 */
	public static boolean isEmeraldSnapshot(CDecodedImage cdi) {
		if (cdi != null && cdi.getImageInfo() != null && cdi.getImageType() == 4 &&
				cdi.getImageInfo().getImageSource() == 10) {
			return true;
		}

		return false;
	}

}
