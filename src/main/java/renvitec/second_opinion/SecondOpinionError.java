/*
 * Holds an image whose second opinion processing failed and builds a display line with the image
 * type, exposure date and the error text from attribute 2056. It also classifies that error code,
 * by its last three digits, as a permission or connection error.
 */
package renvitec.second_opinion;

import belsatec.res.AdmText;
import belsatec.res.ResBase;

import renvitec.res.ImagingLabels;

import sellemex.tools.ImageTools;
import sellemex.types.CImage;

/**
 * Second Opinion error. In case of an error this class holds the image concerned and the error message to transport back to the GUI.
 */
public class SecondOpinionError {

	private CImage m_image;

	public SecondOpinionError(CImage image) {
		this.m_image = image;
	}

	public CImage getImage() {
		return m_image;
	}

	public void setImage(CImage image) {
		this.m_image = image;
	}

	/**
	 * @return a string containing the information on the error/s
	 */
	public String getMessage() {
		StringBuffer textToReturn = new StringBuffer();
		textToReturn.append(ImagingLabels.L_ImageType+": "+ ImageTools.getImageTypeString(m_image)+"   ");
		textToReturn.append(ResBase.L_EXPOSURE_DATE+": "+ m_image.getImageDateTime()+"   ");
		textToReturn.append(AdmText.L_ERROR + ": " +m_image.getStringAttrib(2056));
		return textToReturn.toString();
	}
	
	/**
	 * @return true if the error, without its context part, is a 401, 403 or 99 error and false if not.
	 */
	public boolean isPermissionsOrConnectionError() {
		// A missing attribute gives -1, and -1 % 1000 is -1 in Java, so it is not counted.
		// Example: 2403 % 1000 = 403 gives true.
		int errorCode = m_image.getIntAttrib(2056, -1);
		int errorWithoutContext = errorCode % 1000;
		if (errorWithoutContext == 401 || errorWithoutContext == 403 || errorWithoutContext == 99 ) {
			return true;
		}  else {
			return false;
		}
	}
	

}
