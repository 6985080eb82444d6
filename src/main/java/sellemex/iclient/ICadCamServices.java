/*
 * Service of the CAD/CAM order module: inactivates an order case, given the attachment image that
 * stands for it in the patient's file list.
 */
package sellemex.iclient;

import sellemex.types.CImage;

public interface ICadCamServices {

	/**
	 * Inactivates the case the given image belongs to.
	 * @param caseImage the case image (type 9, sub type 130)
	 * @return true if the case was inactivated and the image can be removed from the list
	 */
	public boolean inactivateCase(CImage caseImage);
}
