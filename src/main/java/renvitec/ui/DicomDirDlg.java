/*
 * Imports the images a DICOMDIR refers to, or exports the images viewed in an image frame as
 * DICOM files with a DICOMDIR index. Import lists the image records of the chosen DICOMDIR with
 * patient, date, modality and file; OK stores the selected ones (all when none is selected) for
 * the current patient, or, when patients are imported, for the patient each file names (created
 * once per patient). Export asks for a folder and writes DICOM/IMnnnnn files and the DICOMDIR.
 * getReturnValue is IDOK (0) when something was imported or exported.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.StringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import evronia.iclient.IDentalRecordServices;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Works as a modal dialog in one of two modes. Import loads a DICOMDIR into a table and stores the
 * files it refers to; export writes the images viewed in the frame as DICOM files and indexes
 * them. setFileAndStartLoading fills m_Records and the table model together, so a table row index
 * picks the same record. onOK runs importImages or exportImages according to m_Export and closes
 * the dialog only when that call returns true. Import runs importFile once per record and shares
 * one patient map for the whole click. Export builds PATIENT, STUDY, SERIES and IMAGE records
 * while saving each image, then writes the index file last.
 */
public class DicomDirDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Tag of the record attribute that holds a file's path components relative to the DICOMDIR's
	 * folder. Import reads it from any record that is not a PATIENT, STUDY or SERIES record, and
	 * export writes it into each IMAGE record.
	 */
	private static final AttributeTag REFERENCED_FILE_ID = new AttributeTag(0x0004, 0x1500);
	/**
	 * Written once into the top level of an exported index, with the value EXPORT.
	 */
	private static final AttributeTag FILE_SET_ID = new AttributeTag(0x0004, 0x1130);

	private final boolean m_IsViewer;
	private final boolean m_Export;
	private final boolean m_ImportPatients;
	private final CUser m_User;
	private final CPatient m_Patient;
	private final MainImageFrame m_Frame;
	private final IImagingProxy m_ImagingProxy;
	private final IResourceProxy m_ResourceProxy;
	private final String m_ClientAeTitle;
	/**
	 * Passed unchanged to ImageTools.insertImage; the viewer constructor sets it to 0.
	 */
	private final int m_DeviceID;

	/** The image records of the loaded DICOMDIR: file, patient name, patient id, date, modality. */
	private final LinkedList<String[]> m_Records = new LinkedList<String[]>();
	/**
	 * The cells are read only, and rows are added in the same order as m_Records, so a row index
	 * also indexes m_Records.
	 */
	private final DefaultTableModel m_TableModel = new DefaultTableModel(new Object[] { "File", "Patient", "ID", "Date", "Modality" }, 0) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable m_Table = new JTable(m_TableModel);
	private final JLabel m_FileLabel = new JLabel(" ");
	/**
	 * Set only after a DICOMDIR has been read without an exception.
	 */
	private String m_LastOpenedFilename;
	/**
	 * Filled by importFile with the stored image's id and the source file's absolute path, for
	 * images of type 5 and subtype 1.
	 */
	private final HashMap<Integer, String> m_Imported3dFilePaths = new HashMap<Integer, String>();

	/** The standalone viewer's import dialog. */
	public DicomDirDlg(boolean isViewer, Frame owner, CUser user, CPatient patient, IRxApplication app, IImagingProxy imagingProxy,
			IResourceProxy resourceProxy, String clientAeTitle, boolean importPatients) {
		// The viewer constructor always opens in import mode, with no frame, no dental record
		// services and device id 0.
		this(isViewer, owner, user, patient, null, imagingProxy, resourceProxy, null, clientAeTitle, 0, false, importPatients);
	}

	/** Import (export false) or export dialog of the 2D module. */
	public DicomDirDlg(Frame owner, CUser user, CPatient patient, MainImageFrame frame, IRxApplication app, IImagingProxy imagingProxy,
			IResourceProxy resourceProxy, IBaseProxy baseProxy, IDentalRecordServices dentalRecordServices, IImagingServices imagingServices,
			String clientAeTitle, int deviceID, boolean export, boolean importPatients) {
		// The app, base proxy and imaging services arguments are not passed on, so the dialog
		// keeps none of them.
		this(false, owner, user, patient, frame, imagingProxy, resourceProxy, dentalRecordServices, clientAeTitle, deviceID, export,
				importPatients);
	}

	/** Import dialog of the 2D module that starts with the given DICOMDIR loaded. */
	public DicomDirDlg(Frame owner, CUser user, CPatient patient, MainImageFrame frame, IRxApplication app, IImagingProxy imagingProxy,
			IResourceProxy resourceProxy, IBaseProxy baseProxy, IDentalRecordServices dentalRecordServices, IImagingServices imagingServices,
			String clientAeTitle, int deviceID, boolean export, boolean importPatients, File dicomDir) {
		this(owner, user, patient, frame, app, imagingProxy, resourceProxy, baseProxy, dentalRecordServices, imagingServices, clientAeTitle,
				deviceID, export, importPatients);
		// Loads at once; a folder works too, because setFileAndStartLoading looks for the DICOMDIR
		// inside it.
		setFileAndStartLoading(dicomDir.getPath());
	}

	private DicomDirDlg(boolean isViewer, Frame owner, CUser user, CPatient patient, MainImageFrame frame, IImagingProxy imagingProxy,
			IResourceProxy resourceProxy, IDentalRecordServices dentalRecordServices, String clientAeTitle, int deviceID, boolean export,
			boolean importPatients) {
		super(owner, export ? ResImg.L_EXPORT_DICOMDIR : ResImg.L_IMPORT_DICOMDIR, true);
		m_IsViewer = isViewer;
		m_Export = export;
		// Without a patient, importFile must take the patient from each file, so patient import is
		// forced on.
		m_ImportPatients = importPatients || patient == null;
		m_User = user;
		m_Patient = patient;
		m_Frame = frame;
		m_ImagingProxy = imagingProxy;
		m_ResourceProxy = resourceProxy;
		m_ClientAeTitle = clientAeTitle;
		m_DeviceID = deviceID;
		// Stays IDCANCEL unless an OK succeeds; a failed OK resets it.
		m_ReturnValue = IDCANCEL;

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setOpaque(false);
		// Export shows only help text; the target folder is asked for in onOK.
		if (export) {
			content.add(new JLabel("<html><body style='width:360px'>" + ResImg.T_DICOMDIR_HELP_E + "</body></html>"), BorderLayout.CENTER);
		} else {
			// importImages maps each selected row index straight to m_Records, so any number of
			// rows can be picked.
			m_Table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			JScrollPane scroll = new JScrollPane(m_Table);
			scroll.setPreferredSize(new Dimension(720, 320));
			JButton browse = new JButton(ResImg.L_IMPORT_DICOMDIR + "...");
			browse.addActionListener(e -> onBrowse());
			JPanel top = new JPanel(new BorderLayout(8, 0));
			top.setOpaque(false);
			top.add(m_FileLabel, BorderLayout.CENTER);
			top.add(browse, BorderLayout.EAST);
			content.add(top, BorderLayout.NORTH);
			content.add(scroll, BorderLayout.CENTER);
		}
		content.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	private void onBrowse() {
		File[] files = UITools.openFileChooser(this, null, null, ResImg.L_IMPORT_DICOMDIR, null, false, true, false, false, true);
		// A chooser result is used only when it holds exactly one file; otherwise nothing changes.
		if (files != null && files.length == 1) {
			setFileAndStartLoading(files[0].getPath());
		}
	}

	/** Reads the DICOMDIR (or the DICOMDIR in the given folder) and lists its image records. */
	public void setFileAndStartLoading(String fileName) {
		File file = new File(fileName);
		// A folder stands for the DICOMDIR in it, so /media/cd becomes /media/cd/DICOMDIR.
		if (file.isDirectory()) {
			file = new File(file, "DICOMDIR");
		}
		// The old list is dropped before reading. If the read fails midway, the rows added before
		// the failure stay listed.
		m_Records.clear();
		m_TableModel.setRowCount(0);
		try (DicomInputStream din = new DicomInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			AttributeList list = new AttributeList();
			list.read(din);
			Attribute seq = list.get(TagFromName.DirectoryRecordSequence);
			// These values carry forward in sequence order. With PATIENT, STUDY, SERIES, IMAGE,
			// IMAGE, both image rows get that patient's name and id and that study's and series'
			// values.
			String patientName = "", patientId = "", date = "", modality = "";
			if (seq instanceof SequenceAttribute) {
				for (java.util.Iterator<SequenceItem> it = ((SequenceAttribute) seq).iterator(); it.hasNext();) {
					AttributeList rec = it.next().getAttributeList();
					// Trimmed and upper-cased, so padding or lower case in the record type still
					// matches.
					String type = Attribute.getSingleStringValueOrEmptyString(rec, TagFromName.DirectoryRecordType).trim().toUpperCase(Locale.ROOT);
					if (type.equals("PATIENT")) {
						patientName = Attribute.getSingleStringValueOrEmptyString(rec, TagFromName.PatientName);
						patientId = Attribute.getSingleStringValueOrEmptyString(rec, TagFromName.PatientID);
					} else if (type.equals("STUDY")) {
						date = Attribute.getSingleStringValueOrEmptyString(rec, TagFromName.StudyDate);
					} else if (type.equals("SERIES")) {
						modality = Attribute.getSingleStringValueOrEmptyString(rec, TagFromName.Modality);
					} else if (rec.get(REFERENCED_FILE_ID) != null) {
						// The file id is a path of up to eight components below the DICOMDIR's folder.
						String[] parts = rec.get(REFERENCED_FILE_ID).getStringValues();
						// For example, /cd/DICOMDIR with the values DICOM and IM00001 gives
						// /cd/DICOM/IM00001. The full path is kept in m_Records, while the table
						// shows only the name.
						File ref = file.getAbsoluteFile().getParentFile();
						for (String p : parts) {
							ref = new File(ref, p.trim());
						}
						String[] row = { ref.getPath(), patientName, patientId, date, modality };
						m_Records.add(row);
						m_TableModel.addRow(new Object[] { ref.getName(), patientName, patientId, date, modality });
					}
				}
			}
			m_LastOpenedFilename = file.getPath();
			m_FileLabel.setText(file.getPath());
		} catch (Exception e) {
			RxLogWriter.LOG.error("DicomDirDlg: cannot read " + file, e);
			JOptionPane.showMessageDialog(getOwner(), ResImg.T_DICOMDIR_NOT_VALID + "\n" + file, ResImg.L_IMPORT_DICOMDIR,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	protected void onOK() {
		// When the chosen action reports failure, the dialog stays open so the user can try again.
		boolean done = m_Export ? exportImages() : importImages();
		if (!done) {
			m_ReturnValue = IDCANCEL;
			return;
		}
		dispose();
	}

	private boolean importImages() {
		// With nothing loaded, OK does nothing and shows no message.
		if (m_Records.isEmpty()) {
			return false;
		}
		int[] rows = m_Table.getSelectedRows();
		LinkedList<String[]> toImport = new LinkedList<String[]>();
		// With no row selected, every listed record is imported.
		if (rows.length == 0) {
			toImport.addAll(m_Records);
		} else {
			for (int row : rows) {
				toImport.add(m_Records.get(row));
			}
		}
		// Created once per OK click, so a patient is inserted at most once per key across all
		// files of that click.
		HashMap<String, CPatient> patients = new HashMap<String, CPatient>();
		int imported = 0;
		for (String[] rec : toImport) {
			if (importFile(new File(rec[0]), patients)) {
				imported++;
			}
		}
		// For example, 3 of 5 files stored gives the success text followed by 3/5. The error text
		// is shown only when none was stored.
		String msg = ResImg.T_DICOMDIR_IMPORT_SUCCESS + " " + imported + "/" + toImport.size();
		JOptionPane.showMessageDialog(this, imported > 0 ? msg : ResImg.E_IMPORT_DICOMDIR, ResImg.L_IMPORT_DICOMDIR,
				imported > 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
		return imported > 0;
	}

	/** Stores the file for its patient (created once per patient when patients are imported). */
	private boolean importFile(File file, HashMap<String, CPatient> patients) {
		try {
			DcmImage dcmImage = new DcmImage(false);
			dcmImage.loadFile(file);
			CDecodedImage cdi = dcmImage.getCDImage();
			// A file that gives no decoded image counts as not imported rather than raising an
			// error.
			if (cdi == null) {
				return false;
			}
			CPatient patient = m_Patient;
			if (m_ImportPatients) {
				CPatient filePatient = StorageMsgIn.patientFromAttribList(dcmImage.getAttributeList());
				// The key joins external id and full name with "|". Two files with the same id but
				// different names therefore create two patients.
				String key = filePatient.getExternalID() + "|" + filePatient.getName(CPerson.NAME_ORDER_FIRST_LAST);
				patient = patients.get(key);
				if (patient == null) {
					// The first file of a key inserts the patient; later files with that key reuse
					// the inserted one.
					patient = m_ResourceProxy.insertCPatient(filePatient, null);
					patients.put(key, patient);
				}
			}
			CImage cimage = cdi.getCImage();
			// A flat image is stored with the bytes of its file as its data (format "dcm"), as
			// volumes come with their raw data.
			if (cimage.getRawImage() == null && cimage.getArrImage() == null) {
				cimage.setImageArr(FileTools.readAsBytes(file));
			}
			// The image gets the chosen patient's id before it is inserted.
			cimage.getImageInfo().setPatientID(patient.getPersonID());
			if (m_User != null) {
				cimage.getImageInfo().setUpdatedBy(m_User.getPersonID());
			}
			CImage saved = ImageTools.insertImage(m_ImagingProxy, patient, null, cimage, cimage.getArrImage(), m_DeviceID, false);
			TransferTools.importCImageValues(new DicomImportMediator(), m_ImagingProxy, saved, file.getAbsolutePath(), m_IsViewer, patient,
					m_User, true);
			// Only images of type 5 and subtype 1 keep their source path for
			// getImported3dFilePaths.
			if (saved.getImageInfo().getImageType() == 5 && saved.getImageInfo().getImageSubType() == 1) {
				m_Imported3dFilePaths.put(saved.getImageID(), file.getAbsolutePath());
			}
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error("DicomDirDlg: failed to import " + file, e);
			return false;
		}
	}

	/** Writes the viewed images as DICOM files into a chosen folder and indexes them in a DICOMDIR. */
	private boolean exportImages() {
		// Without a frame the list is empty, so export shows the warning and stops.
		LinkedList<CDecodedImage> images = m_Frame == null ? new LinkedList<CDecodedImage>()
				: m_Frame.getViewedImages(new LinkedList<CDecodedImage>());
		if (images.isEmpty() || m_Patient == null) {
			JOptionPane.showMessageDialog(this, ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT_DICOMDIR, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		File[] dirs = UITools.openFileChooser(this, null, null, ResImg.T_CHOOSE_EXPORT_FOLDER, null, false, false, false, true, false);
		if (dirs == null || dirs.length == 0) {
			return false;
		}
		File root = dirs[0];
		// Image files go into a DICOM folder below the chosen folder, and the DICOMDIR goes into
		// the chosen folder itself.
		File dicomFolder = new File(root, "DICOM");
		dicomFolder.mkdirs();
		SequenceAttribute records = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
		int n = 0;
		// A file gets a new STUDY record only when its study UID differs from the previous file's.
		// A new study resets lastSeries, so it always opens with its own SERIES record.
		String lastStudy = null, lastSeries = null;
		try {
			// One PATIENT record, taken from m_Patient, heads the sequence.
			records.addItem(record("PATIENT", new String[][] { { "PatientName", m_Patient.getName(CPerson.NAME_ORDER_FIRST_LAST) },
					{ "PatientID", m_Patient.getDispID(0) } }, null));
			for (CDecodedImage cdi : images) {
				// For example, the third image is named IM00003. Locale.ROOT keeps the digits
				// plain ASCII.
				String name = String.format(Locale.ROOT, "IM%05d", ++n);
				LinkedList<String> files = DcmImage.saveImage(m_ClientAeTitle, m_Patient, cdi, true, false, null,
						new File(dicomFolder, name).getPath(), null, true, true, false, 1, false, false, null, null, null, 0, m_ImagingProxy);
				// saveImage returns a list of files, and each file gets its own IMAGE record.
				for (String f : files) {
					AttributeList header = readHeader(new File(f));
					String study = Attribute.getSingleStringValueOrEmptyString(header, TagFromName.StudyInstanceUID);
					String series = Attribute.getSingleStringValueOrEmptyString(header, TagFromName.SeriesInstanceUID);
					if (!study.equals(lastStudy)) {
						records.addItem(record("STUDY", new String[][] { { "StudyInstanceUID", study },
								{ "StudyDate", Attribute.getSingleStringValueOrEmptyString(header, TagFromName.StudyDate) } }, null));
						lastStudy = study;
						lastSeries = null;
					}
					if (!series.equals(lastSeries)) {
						records.addItem(record("SERIES", new String[][] { { "SeriesInstanceUID", series },
								{ "Modality", Attribute.getSingleStringValueOrEmptyString(header, TagFromName.Modality) } }, null));
						lastSeries = series;
					}
					// The file id DICOM/<name> has the same form that import reads back, relative
					// to the DICOMDIR's folder.
					AttributeList image = record("IMAGE", new String[][] {
							{ "ReferencedSOPClassUIDInFile", Attribute.getSingleStringValueOrEmptyString(header, TagFromName.SOPClassUID) },
							{ "ReferencedSOPInstanceUIDInFile", Attribute.getSingleStringValueOrEmptyString(header, TagFromName.SOPInstanceUID) } },
							new String[] { "DICOM", new File(f).getName() });
					records.addItem(image);
				}
			}
			// The index is written only after every image is saved. An exception earlier leaves no
			// DICOMDIR, but files already saved stay on disk.
			AttributeList dir = new AttributeList();
			putString(dir, FILE_SET_ID, "CS", "EXPORT");
			putString(dir, TagFromName.MediaStorageSOPClassUID, "UI", "1.2.840.10008.1.3.10");
			dir.put(records);
			try (OutputStream out = new FileOutputStream(new File(root, "DICOMDIR"))) {
				dir.write(out, TransferSyntax.ExplicitVRLittleEndian, true, true);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("DicomDirDlg: export failed", e);
			JOptionPane.showMessageDialog(this, ResImg.E_EXPORT_DICOMDIR + "\n" + e.getMessage(), ResImg.L_EXPORT_DICOMDIR,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		RxLogWriter.LOG.info("DicomDirDlg: exported " + n + " images of patient " + m_Patient.getPersonID() + " to " + root);
		JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_EXPORT_SUCCESS + "\n" + root, ResImg.L_EXPORT_DICOMDIR,
				JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	private static AttributeList readHeader(File f) throws Exception {
		try (DicomInputStream din = new DicomInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			AttributeList list = new AttributeList();
			// Reading stops at the pixel data, so only the header values used for the records are
			// loaded.
			list.read(din, TagFromName.PixelData);
			return list;
		}
	}

	/** A directory record of the type with the named string attributes and a referenced file id. */
	private static AttributeList record(String type, String[][] values, String[] fileId) throws Exception {
		AttributeList rec = new AttributeList();
		putString(rec, TagFromName.DirectoryRecordType, "CS", type);
		for (String[] v : values) {
			AttributeTag tag = tagFor(v[0]);
			// PatientName is written with VR PN and every other value with LO; a null value
			// becomes an empty string.
			putString(rec, tag, tag.equals(TagFromName.PatientName) ? "PN" : "LO", v[1] == null ? "" : v[1]);
		}
		if (fileId != null) {
			// Each path component becomes one value of the attribute, for example DICOM and
			// IM00001.
			StringAttribute a = new StringAttribute(REFERENCED_FILE_ID, "CS");
			for (String p : fileId) {
				a.addValue(p);
			}
			rec.put(a);
		}
		return rec;
	}

	/**
	 * Maps the attribute names that record() receives. Any name not listed, in practice
	 * ReferencedSOPInstanceUIDInFile, gets the tag in the default branch.
	 */
	private static AttributeTag tagFor(String name) {
		switch (name) {
		case "PatientName": return TagFromName.PatientName;
		case "PatientID": return TagFromName.PatientID;
		case "StudyInstanceUID": return TagFromName.StudyInstanceUID;
		case "StudyDate": return TagFromName.StudyDate;
		case "SeriesInstanceUID": return TagFromName.SeriesInstanceUID;
		case "Modality": return TagFromName.Modality;
		case "ReferencedSOPClassUIDInFile": return new AttributeTag(0x0004, 0x1510);
		default: return new AttributeTag(0x0004, 0x1511);
		}
	}

	private static void putString(AttributeList list, AttributeTag tag, String vr, String value) throws Exception {
		StringAttribute a = new StringAttribute(tag, vr);
		a.addValue(value);
		list.put(a);
	}

	public String getLastOpenedFilename() {
		return m_LastOpenedFilename;
	}

	/** The file paths of the imported volumes, by image id. */
	public HashMap<Integer, String> getImported3dFilePaths() {
		// Returns the map itself, so later imports through this dialog also appear in it.
		return m_Imported3dFilePaths;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
