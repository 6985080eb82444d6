/*
 * Declares one headless CAD/CAM call that inactivates a case, given its patient and first decoded
 * image.
 */
package sellemex.iclient;

import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;

/**
 * Headless CAD/CAM
 */
public interface INewCadCamServices {
	public void inactivateCase(CPatient patient, CDecodedImage firstImage);
}
