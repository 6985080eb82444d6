/*
 * Lets the image content import read the DICOM files it finds beside an imported content file,
 * without that code depending on the DICOM reader.
 */
package valroro.pmdicom;

import java.io.File;

import valroro.service.DcmImage;

import sellemex.tools.IDicomImportMediator;
import sellemex.types.CDecodedImage;

public class DicomImportMediator implements IDicomImportMediator {

	/** Reads a DICOM file (a volume or a model) into a decoded image. */
	public CDecodedImage load3DImageFromFile(String path) throws Exception {
		DcmImage dcmImage = new DcmImage();
		dcmImage.loadFile(new File(path));
		return dcmImage.getCDImage();
	}
}
