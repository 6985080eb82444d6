/*
 * The parts of the names of files the imaging server stores for images. A stored path is
 * <image folder>/<patient id>/<file name>, and a file name begins with the id of the image it
 * belongs to: <image id>_<rest>. Paths are taken apart, changed (e.g. when an image is copied to
 * another patient) and put together again.
 */
package sellemex.tools;

import java.io.File;

public class FileAttributes {

	private int m_ImageID;
	private String m_Rest;

	private FileAttributes(int imageID, String rest) {
		m_ImageID = imageID;
		m_Rest = rest;
	}

	/** @return the parts of a stored file name; a name without a leading id gets image id 0 */
	public static FileAttributes parseFileAttributes(String fileName) {
		int us = fileName.indexOf('_');
		if (us > 0) {
			try {
				return new FileAttributes(Integer.parseInt(fileName.substring(0, us)), fileName.substring(us + 1));
			} catch (NumberFormatException e) {
				// no leading id
			}
		}
		return new FileAttributes(0, fileName);
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int imageID) {
		m_ImageID = imageID;
	}

	/** @return the stored path of the file with the given folder, patient and file name parts */
	public static String generateNewFilePath(RxDBFilePath path, FileAttributes attributes) {
		String name = attributes.m_ImageID + "_" + attributes.m_Rest;
		String dir = path.getImageDir();
		String folder = (dir == null || dir.isEmpty()) ? String.valueOf(path.getPatientID())
				: dir + (dir.endsWith("/") || dir.endsWith("\\") ? "" : File.separator) + path.getPatientID();
		return folder + File.separator + name;
	}

	/** A stored path taken apart: image folder, patient id (the last folder) and file name. */
	public static class RxDBFilePath {

		private String m_ImageDir;
		private int m_PatientID;
		private final String m_Filename;

		public RxDBFilePath(String filePath) {
			String p = filePath.replace('\\', '/');
			int nameSep = p.lastIndexOf('/');
			m_Filename = p.substring(nameSep + 1);
			String folder = nameSep > 0 ? filePath.substring(0, nameSep) : "";
			int patientSep = Math.max(folder.lastIndexOf('/'), folder.lastIndexOf('\\'));
			String patient = folder.substring(patientSep + 1);
			try {
				m_PatientID = Integer.parseInt(patient);
				m_ImageDir = patientSep >= 0 ? folder.substring(0, patientSep) : "";
			} catch (NumberFormatException e) {
				m_PatientID = 0;
				m_ImageDir = folder;
			}
		}

		public String getImageDir() {
			return m_ImageDir;
		}

		public void setImageDir(String imageDir) {
			m_ImageDir = imageDir;
		}

		public int getPatientID() {
			return m_PatientID;
		}

		public void setPatientID(int patientID) {
			m_PatientID = patientID;
		}

		public String getFilename() {
			return m_Filename;
		}
	}
}
