/*
 * Imports image files into the standalone viewer: DICOM files, DICOMDIR indexes, 2D bitmaps and
 * zip packages given on the command line or found at startup, and STL/OBJ models after them.
 * Files are first queued (parse and autoImportZipFiles methods), which lets the viewer check the
 * memory needed for the largest volume, and imported later through the viewer into ViewerData.
 * Each queued file adds its kind to the open-type list that decides which view opens afterwards.
 */
package telravex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;

import belsatec.tools.ImportTools;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.tools.CloudEncryptAndZip;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

public class ViewerImporter
{
	/** Open types the viewer reads after an import. */
	public static final String TYPE_3D = "3D";
	public static final String TYPE_COMBINED = "combined";
	public static final String TYPE_2D = "2d";
	public static final String TYPE_2D_DICOM = "2d_dicom";
	public static final String TYPE_DICOMDIR = "dicomdir";
	public static final String TYPE_ZIP = "zip";

	/** Referenced File ID (0004,1500) of a DICOMDIR directory record. */
	private static final AttributeTag TAG_REFERENCED_FILE_ID = new AttributeTag(0x0004, 0x1500);

	private final RxViewer m_Viewer;

	/** Queued images (DICOM files, DICOMDIRs and bitmaps) and models. */
	private final LinkedList<File> m_AutoImportImages = new LinkedList<File>();
	private final LinkedList<File> m_StlFiles = new LinkedList<File>();
	private final LinkedList<File> m_ObjFiles = new LinkedList<File>();
	private final LinkedList<String> m_OpenTypeList = new LinkedList<String>();

	/** Viewer patients created for the patients met in imported files, by identity. */
	private final HashMap<String,CPatient> m_ImportedPatients = new HashMap<String,CPatient>();
	private File m_OpenedDicomDir = null;
	private CPatient m_PatientToSet = null;

	/**
	 * @param viewer the viewer that stores the imported images
	 */
	public ViewerImporter(RxViewer viewer) {
		m_Viewer = viewer;
	}

	// ---------------------------------------------------------------- queueing

	/**
	 * Queues the files of a list separated by '*', as given with the altimages* argument.
	 */
	public void parseAutoImportImages(String imagePaths) {
		if (imagePaths == null)
			return;
		for (String path : imagePaths.split("\\*")) {
			if (!path.trim().isEmpty())
				addAutoImportFile(new File(path.trim()), true);
		}
	}

	/**
	 * Queues the files listed in a text file, one path a line; relative paths are taken from the
	 * folder of the list, and empty lines and lines starting with '#' are skipped.
	 */
	public void parseAutoImportFile(String imageFile) {
		File listFile = new File(imageFile);
		try {
			for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				File f = new File(line);
				if (!f.isAbsolute())
					f = new File(listFile.getAbsoluteFile().getParentFile(), line);
				addAutoImportFile(f, true);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("ViewerImporter: cannot read image list " + imageFile, e);
		}
	}

	/**
	 * Extracts the zip packages and queues the files found in them; "zip" is added once to the
	 * open-type list instead of the kinds of the files.
	 */
	public void autoImportZipFiles(List<String> zipFiles) {
		boolean found = false;
		for (String zip : zipFiles) {
			File zipFile = new File(zip);
			String name = zipFile.getName();
			int dot = name.lastIndexOf('.');
			File folder = new File(zipFile.getAbsoluteFile().getParentFile(), dot > 0 ? name.substring(0, dot) : name + "_files");
			String password = null;
			if (CloudEncryptAndZip.isZipPWEncrypted(zipFile.getAbsolutePath())) {
				password = askPassword(name);
				if (password == null)
					continue;
			}
			if (!new CloudEncryptAndZip().extractZip(zipFile.getAbsolutePath(), folder.getAbsolutePath(), password)) {
				RxLogWriter.LOG.info("ViewerImporter: failed to extract " + zipFile.getAbsolutePath());
				continue;
			}
			int before = m_AutoImportImages.size() + m_StlFiles.size() + m_ObjFiles.size();
			addAutoImportFile(folder, false);
			if (m_AutoImportImages.size() + m_StlFiles.size() + m_ObjFiles.size() > before)
				found = true;
		}
		if (found && !m_OpenTypeList.contains(TYPE_ZIP))
			m_OpenTypeList.add(TYPE_ZIP);
	}

	private String askPassword(String zipName) {
		JPasswordField field = new JPasswordField(20);
		int ret = JOptionPane.showConfirmDialog(m_Viewer.getMainFrame(), field, zipName,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		return ret == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
	}

	/**
	 * Queues one file by its kind. A folder queues its DICOMDIR when it has one, otherwise its
	 * files; a zip is extracted at once.
	 */
	private void addAutoImportFile(File file, boolean addType) {
		if (!file.exists()) {
			RxLogWriter.LOG.info("ViewerImporter: file not found: " + file.getAbsolutePath());
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null)
				return;
			for (File f : files) {
				if (f.getName().equalsIgnoreCase("dicomdir")) {
					addAutoImportFile(f, addType);
					return;
				}
			}
			for (File f : files)
				if (f.isFile())
					addAutoImportFile(f, addType);
			return;
		}
		String name = file.getName().toLowerCase();
		String type = null;
		if (name.endsWith(".stl")) {
			m_StlFiles.add(file);
		} else if (name.endsWith(".obj")) {
			m_ObjFiles.add(file);
		} else if (name.endsWith(".zip")) {
			ArrayList<String> zip = new ArrayList<String>();
			zip.add(file.getAbsolutePath());
			autoImportZipFiles(zip);
		} else if (name.equals("dicomdir")) {
			m_AutoImportImages.add(file);
			type = TYPE_DICOMDIR;
		} else if (is2dImageFile(name)) {
			m_AutoImportImages.add(file);
			type = TYPE_2D;
		} else if (name.endsWith(".dcm") || name.indexOf('.') < 0) {
			AttributeList header = readHeader(file);
			if (header == null)
				return;
			m_AutoImportImages.add(file);
			if (getVoxelCount(header) > 0 && getFrameCount(header) > 1)
				type = new File(file.getParentFile(), baseName(file) + ".xml").exists() ? TYPE_COMBINED : TYPE_3D;
			else
				type = TYPE_2D_DICOM;
		}
		if (addType && type != null)
			m_OpenTypeList.add(type);
	}

	private static boolean is2dImageFile(String name) {
		return name.endsWith(".bmp") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".tif") || name.endsWith(".tiff");
	}

	private static String baseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public boolean hasAutoimportImages() {
		return !m_AutoImportImages.isEmpty();
	}

	public boolean hasAutoImportViewerFiles() {
		return !m_StlFiles.isEmpty() || !m_ObjFiles.isEmpty();
	}

	public LinkedList<String> getOpenTypeList() {
		return m_OpenTypeList;
	}

	public File getOpenedDicomDir() {
		return m_OpenedDicomDir;
	}

	public CPatient getPatientToSet() {
		return m_PatientToSet;
	}

	// ---------------------------------------------------------------- DICOM headers

	/**
	 * Reads the attributes of a DICOM file up to its pixel data, or null when it is no DICOM file.
	 */
	private static AttributeList readHeader(File file) {
		try (DicomInputStream dis = new DicomInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			AttributeList list = new AttributeList();
			list.read(dis, TagFromName.PixelData);
			return list;
		} catch (Exception e) {
			RxLogWriter.LOG.debug("ViewerImporter: not a DICOM file: " + file.getAbsolutePath());
			return null;
		}
	}

	private static int getFrameCount(AttributeList header) {
		return Math.max(1, Attribute.getSingleIntegerValueOrDefault(header, TagFromName.NumberOfFrames, 1));
	}

	private static long getVoxelCount(AttributeList header) {
		return (long) Attribute.getSingleIntegerValueOrDefault(header, TagFromName.Rows, 0)
				* Attribute.getSingleIntegerValueOrDefault(header, TagFromName.Columns, 0) * getFrameCount(header);
	}

	/**
	 * @return the voxel count of the largest queued DICOM image, DICOMDIR-referenced ones included
	 */
	public long getLargestAutoimportVolumeSize() {
		long largest = 0;
		for (File f : m_AutoImportImages) {
			List<File> files = new LinkedList<File>();
			if (f.getName().equalsIgnoreCase("dicomdir"))
				files = readDicomDirFiles(f);
			else if (!is2dImageFile(f.getName().toLowerCase()))
				files.add(f);
			for (File dcm : files) {
				AttributeList header = readHeader(dcm);
				if (header != null)
					largest = Math.max(largest, getVoxelCount(header));
			}
		}
		return largest;
	}

	/**
	 * Lists the files that the records of a DICOMDIR refer to, in record order.
	 */
	private static List<File> readDicomDirFiles(File dicomDir) {
		LinkedList<File> files = new LinkedList<File>();
		AttributeList list = readHeader(dicomDir);
		if (list == null)
			return files;
		Attribute seq = list.get(TagFromName.DirectoryRecordSequence);
		if (!(seq instanceof SequenceAttribute))
			return files;
		java.util.Iterator<?> it = ((SequenceAttribute) seq).iterator();
		while (it.hasNext()) {
			AttributeList item = ((SequenceItem) it.next()).getAttributeList();
			Attribute ref = item.get(TAG_REFERENCED_FILE_ID);
			if (ref == null)
				continue;
			try {
				File f = dicomDir.getAbsoluteFile().getParentFile();
				for (String part : ref.getStringValues())
					f = new File(f, part.trim());
				if (f.isFile() && !files.contains(f))
					files.add(f);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		return files;
	}

	// ---------------------------------------------------------------- importing

	/**
	 * Imports the queued images into the viewer and empties the queue. The patient to set is the
	 * one patient the images came with, a demo patient when they came with several, or a blank
	 * one when no image was imported.
	 */
	public void autoImport(RxViewer app, ViewerData data) {
		LinkedList<File> images = new LinkedList<File>(m_AutoImportImages);
		m_AutoImportImages.clear();
		for (File f : images) {
			String name = f.getName().toLowerCase();
			if (name.equals("dicomdir")) {
				importDicomDir(f, app, data);
			} else if (is2dImageFile(name)) {
				LinkedList<File> one = new LinkedList<File>();
				one.add(f);
				autoImport2dFiles(one);
			} else {
				importDcmFile(f, app, data);
			}
		}
		if (m_ImportedPatients.size() > 1 || wasMultiplePatientsImported(data))
			m_PatientToSet = createDemoPatient();
		else if (m_ImportedPatients.size() == 1)
			m_PatientToSet = m_ImportedPatients.values().iterator().next();
		else
			m_PatientToSet = app.getCurrentPatient() != null ? app.getCurrentPatient() : app.createPatient(null);
	}

	/**
	 * Imports the files of the DICOMDIRs; the last one read is kept as the opened DICOMDIR.
	 */
	public void autoImportDicomDirs(List<File> dicomdirs, RxViewer app, ViewerData data) {
		for (File dicomDir : dicomdirs)
			importDicomDir(dicomDir, app, data);
	}

	private void importDicomDir(File dicomDir, RxViewer app, ViewerData data) {
		List<File> files = readDicomDirFiles(dicomDir);
		RxLogWriter.LOG.info("ViewerImporter: DICOMDIR " + dicomDir.getAbsolutePath() + " refers to " + files.size() + " file(s)");
		for (File f : files)
			importDcmFile(f, app, data);
		m_OpenedDicomDir = dicomDir;
	}

	/**
	 * Imports one DICOM file: surface models go to the model import, other images are stored
	 * with their patient, the content file beside them (if any) is read in, and volumes keep their
	 * file path so that changes can be saved back to it.
	 * @return the stored image id, or -1
	 */
	private int importDcmFile(File file, RxViewer app, ViewerData data) {
		try {
			DcmImage dcmImage = new DcmImage(false);
			dcmImage.loadFile(file);
			CDecodedImage cdimage = dcmImage.getCDImage();
			if (cdimage == null) {
				RxLogWriter.LOG.info("ViewerImporter: no image in " + file.getAbsolutePath());
				return -1;
			}
			CPatient patient = getViewerPatient(StorageMsgIn.patientFromAttribList(dcmImage.getAttributeList()));
			CImage cimage = cdimage.getCImage();
			// A flat image is stored with the bytes of its file as its data (format "dcm"), as
			// volumes come with their raw data.
			if (cimage.getRawImage() == null && cimage.getArrImage() == null)
				cimage.setImageArr(FileTools.readAsBytes(file));
			cimage.getImageInfo().setPatientID(patient.getPersonID());
			if (cimage.getImageType() == 8) {
				CImage saved = ImportTools.import3dModel(app, patient, cimage, 4, null, null);
				return saved != null ? saved.getImageID() : -1;
			}
			int imageId = app.insertImage(cimage, patient);
			if (imageId <= 0)
				return -1;
			IImagingProxy proxy = app.getImagingProxy();
			ImageInfo query = new ImageInfo();
			query.setImageID(imageId);
			CImage saved = proxy.getCImage(query, false, false);
			if (saved != null)
				TransferTools.importCImageValues(new DicomImportMediator(), proxy, saved, file.getAbsolutePath(), true,
						patient, app.getCurrentUser(), true);
			if (cimage.getImageType() == 5 && cimage.getImageInfo().getImageSubType() == 1) {
				HashMap<Integer,String> path = new HashMap<Integer,String>();
				path.put(imageId, file.getAbsolutePath());
				data.update3dFilePaths(path);
			}
			return imageId;
		} catch (Exception e) {
			RxLogWriter.LOG.error("ViewerImporter: failed to import " + file.getAbsolutePath(), e);
			return -1;
		}
	}

	/**
	 * Returns the viewer patient made for the patient of a file, making one on first use; files
	 * without patient data go to the viewer's current patient.
	 */
	private CPatient getViewerPatient(CPatient filePatient) {
		if (filePatient == null)
			filePatient = new CPatient(new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		String key = filePatient.getExternalID() + "|" + filePatient.getLastName() + "|" + filePatient.getFirstName()
				+ "|" + filePatient.getBirthDateAsInt();
		CPatient patient = m_ImportedPatients.get(key);
		if (patient == null) {
			patient = m_Viewer.createPatient(filePatient);
			m_ImportedPatients.put(key, patient);
		}
		return patient;
	}

	/**
	 * Imports 2D bitmaps. A text file of the same base name, as written by DcmReader, gives the
	 * patient and the image type, subtype and date; otherwise the image is of type "other".
	 * @return the number of imported images
	 */
	public int autoImport2dFiles(LinkedList<File> files) {
		int count = 0;
		for (File file : files) {
			try {
				HashMap<String,String> info = readInfoFile(new File(file.getParentFile(), baseName(file) + ".txt"));
				Person person = new Person();
				person.setFirstName(info.getOrDefault("FIRST_NAME", ""));
				person.setLastName(info.getOrDefault("FAMILYNAME", ""));
				person.setExternalID(info.get("EXTERNAL_ID"));
				CPatient patient = getViewerPatient(new CPatient(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>()));

				String name = file.getName();
				ImageInfo ii = new ImageInfo();
				ii.setImageType(parseInt(info.get("IMAGE_TYPE"), 7));
				ii.setImageSubType(parseInt(info.get("IMAGE_SUBTYPE"), 0));
				ii.setImageDate(parseInt(info.get("DATE"), 0));
				ii.setImageFormat(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
				ii.setPatientID(patient.getPersonID());
				byte[] bytes = FileTools.readAsBytes(file);
				ii.setImageSize(bytes.length);
				if (m_Viewer.insertImage(new CImage(ii, bytes), patient) > 0)
					count++;
			} catch (Exception e) {
				RxLogWriter.LOG.error("ViewerImporter: failed to import " + file.getAbsolutePath(), e);
			}
		}
		return count;
	}

	/**
	 * Reads the key=value lines of an info text file; a missing file gives an empty map.
	 */
	private static HashMap<String,String> readInfoFile(File infoFile) {
		HashMap<String,String> info = new HashMap<String,String>();
		if (!infoFile.isFile())
			return info;
		try {
			for (String line : Files.readAllLines(infoFile.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq > 0)
					info.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return info;
	}

	private static int parseInt(String s, int dflt) {
		try {
			return s == null ? dflt : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/**
	 * @return true when the images of the current import came with more than one patient
	 */
	public boolean wasMultiplePatientsImported(ViewerData data) {
		HashSet<Integer> patients = new HashSet<Integer>();
		for (ImageInfo ii : data.getImageInfos())
			patients.add(ii.getPatientID());
		return patients.size() > 1;
	}

	/**
	 * Creates the patient shown when the imported images belong to several patients.
	 */
	public CPatient createDemoPatient() {
		Person person = new Person();
		person.setFirstName("Multiple");
		person.setLastName("Patients");
		return m_Viewer.createPatient(new CPatient(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>()));
	}

	/**
	 * Imports the queued STL models for the viewer's current patient through the 3D imaging
	 * services, or straight into the store when those are not there.
	 */
	public void autoImportSTLFiles(RxViewer app) {
		I3DImagingServices i3d = (I3DImagingServices) app.getServiceProvider(I3DImagingServices.class);
		for (File f : m_StlFiles) {
			if (i3d != null)
				i3d.onImportSTLFile(f, null, null, false);
			else
				ImportTools.import3dModel(app, app.getCurrentPatient(), f, 4, null, null, Optional.of(Integer.valueOf(3)));
		}
		m_StlFiles.clear();
	}

	/**
	 * Imports the queued OBJ models for the viewer's current patient, like autoImportSTLFiles.
	 */
	public void autoImportObjFiles(RxViewer app) {
		I3DImagingServices i3d = (I3DImagingServices) app.getServiceProvider(I3DImagingServices.class);
		for (File f : m_ObjFiles) {
			if (i3d != null)
				i3d.onImportOBJFile(f, null, null, false, app.getCurrentPatient());
			else
				ImportTools.import3dModel(app, app.getCurrentPatient(), f, 4, null, null, Optional.of(Integer.valueOf(3)));
		}
		m_ObjFiles.clear();
	}
}
