/*
 * Loads a volume (3D image) from a DICOM file for the import of exported image contents, so that
 * the importing code does not depend on the DICOM library.
 */
package sellemex.tools;

import sellemex.types.CDecodedImage;

public interface IDicomImportMediator {

	/**
	 * @param path the DICOM file
	 * @return the loaded volume
	 */
	public CDecodedImage load3DImageFromFile(String path) throws Exception;
}
