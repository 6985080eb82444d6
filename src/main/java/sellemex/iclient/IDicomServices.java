/*
 * Declares one DICOM save call. It takes an IImagingProxy, an ae string, a patient, a decoded
 * image, a study and an output folder, plus flags for anonymizing and compression and a
 * ProgressMonitor for progress. It returns a LinkedList of strings.
 */
package sellemex.iclient;

import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

public interface IDicomServices {
	
	LinkedList<String> saveImageDicom(IImagingProxy imgproxy, String ae, CPatient patient, 
			CDecodedImage cdimage, boolean chkVal, boolean isAnonymize, 
			CStudy exam, String patientFolder, ProgressMonitor pmonitor, boolean chkSizetoUS, 
			boolean slowNetwork, int imageRotation, boolean chkImagePath, boolean isCompressed, 
			String[] transXlist,
			String[] endXlist, int supplementOverlayID);

}
