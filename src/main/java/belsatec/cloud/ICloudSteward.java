/*
 * What the cloud (case sending) code needs from an imaging module to put the module's images into
 * a case package: DICOM, surface model and info-file export, and the export approval of a user.
 * Implemented by the 2D and the 3D imaging module.
 */
package belsatec.cloud;

import java.io.File;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public interface ICloudSteward {

	/**
	 * Writes a surface model (STL, face scan) of the image into the package folder.
	 * @return name of the written file, or null
	 */
	String exportStlOrProfaceToCloudPackage(String path, CImage image, String filenameBase, boolean isViewerPackage);

	/**
	 * Writes the 3D case data (volume, models, plan) of the export case into the package folder.
	 * @return paths of the written files, or null
	 */
	LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase, boolean anonymizeNameOnly);

	/**
	 * Asks a user to approve the export.
	 * @return the approving user, or null if refused
	 */
	CUser getCUserApprovalForExport(boolean pwdRequired);

	/** Writes the info text file (infoFileWithoutSuffix + ".txt") of the image. */
	void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly,
			String caseDescription, CUser user);

	/** Writes the image as DICOM into the folder. */
	void exportDicomImage(CPatient cpatient, IRxApplication app, CDecodedImage cdImage, File targetImgFolder, String fileName,
			boolean useProcImage, boolean anonymizeNameOnly);

	/** Tells the user that CAD/CAM export of the data is not allowed. */
	void showCadcamExportDeniedMsg();
}
