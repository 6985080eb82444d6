/*
 * The viewer's File > Open DCM dialog. It lists the DICOM files of a folder (or a given list of
 * files) with their patient, image type and date, read from the headers; OK imports the selected
 * files, or all when none is selected, through the resource and imaging proxies. The imported
 * volumes' file paths are kept so that changes to them can later be saved back.
 */
package telravex.dicom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import belsatec.res.ResViewer;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;

public class DicomImportDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final IResourceProxy m_ResourceProxy;
	private final IImagingProxy m_ImagingProxy;

	private final LinkedList<DcmFileInfo> m_Files = new LinkedList<DcmFileInfo>();
	private final FileTableModel m_TableModel = new FileTableModel();
	private final JTable m_Table = new JTable(m_TableModel);
	private final JLabel m_FolderLabel = new JLabel(" ");

	private File m_SelectedFolder = null;
	private DcmFileInfo m_SelectedDcmFileInfo = null;
	private final HashMap<Integer,String> m_Imported3dFilePaths = new HashMap<Integer,String>();

	public DicomImportDlg(Frame owner, IResourceProxy resourceProxy, IImagingProxy imagingProxy) {
		super(owner, ResViewer.T_SELECT_DICOM, true);
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_ReturnValue = IDCANCEL;

		m_Table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_Table.setFillsViewportHeight(true);
		JScrollPane scroll = new JScrollPane(m_Table);
		scroll.setPreferredSize(new Dimension(720, 320));

		JButton browse = new JButton(new AbstractAction(ResViewer.T_SELECT_FOLDER) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				onBrowse();
			}
		});
		JPanel top = new JPanel(new BorderLayout(8, 0));
		top.setOpaque(false);
		top.add(m_FolderLabel, BorderLayout.CENTER);
		top.add(browse, BorderLayout.EAST);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setOpaque(false);
		content.add(top, BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		content.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(content);
		setHelpText(ResViewer.MSG_SELECT_IMAGE);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Lists the given DICOM files.
	 */
	public void setDcmFilesForViewer(List<File> files) {
		m_Files.clear();
		for (File f : files) {
			DcmFileInfo info = DcmFileInfo.read(f);
			if (info != null)
				m_Files.add(info);
		}
		if (!files.isEmpty()) {
			m_SelectedFolder = files.get(0).getAbsoluteFile().getParentFile();
			m_FolderLabel.setText(m_SelectedFolder.getAbsolutePath());
		}
		m_TableModel.fireTableDataChanged();
		if (m_Files.size() == 1)
			m_Table.setRowSelectionInterval(0, 0);
	}

	/**
	 * Lists the DICOM files of the folder.
	 */
	public void setDcmFolderForViewer(File folder) {
		if (folder == null || !folder.isDirectory())
			return;
		setDcmFilesForViewer(FileTools.findFilesFromFolder(folder, ".dcm"));
		m_SelectedFolder = folder;
		m_FolderLabel.setText(folder.getAbsolutePath());
	}

	private void onBrowse() {
		File[] dirs = UITools.openFileChooser(this, null, m_SelectedFolder, ResViewer.T_SELECT_FOLDER, null,
				false, true, false, true, false);
		if (dirs != null && dirs.length == 1)
			setDcmFolderForViewer(dirs[0]);
	}

	/**
	 * Imports the selected files, or all when none is selected, and closes the dialog.
	 */
	@Override
	protected void onOK() {
		if (m_Files.isEmpty()) {
			JOptionPane.showMessageDialog(this, ResViewer.MSG_SELECT_IMAGE, ResViewer.T_SELECT_DICOM, JOptionPane.WARNING_MESSAGE);
			return;
		}
		int[] rows = m_Table.getSelectedRows();
		LinkedList<DcmFileInfo> toImport = new LinkedList<DcmFileInfo>();
		if (rows.length == 0)
			toImport.addAll(m_Files);
		else
			for (int row : rows)
				toImport.add(m_Files.get(row));

		HashMap<String,CPatient> patients = new HashMap<String,CPatient>();
		int imported = 0;
		for (DcmFileInfo info : toImport) {
			if (importFile(info, patients))
				imported++;
		}
		if (imported == 0) {
			JOptionPane.showMessageDialog(this, ResViewer.MSG_SELECT_IMAGE, ResViewer.T_SELECT_DICOM, JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_SelectedDcmFileInfo = toImport.getFirst();
		m_ReturnValue = IDOK;
		dispose();
	}

	/**
	 * Stores the file's patient (once per patient) and image; a content file beside the image is
	 * read in as well.
	 */
	private boolean importFile(DcmFileInfo info, HashMap<String,CPatient> patients) {
		try {
			CPatient filePatient = info.getCPatient();
			String key = filePatient.getExternalID() + "|" + filePatient.getName(CPerson.NAME_ORDER_FIRST_LAST);
			CPatient patient = patients.get(key);
			if (patient == null) {
				patient = m_ResourceProxy.insertCPatient(filePatient, null);
				patients.put(key, patient);
			}
			DcmImage dcmImage = new DcmImage(false);
			dcmImage.loadFile(info.getFile());
			CImage cimage = dcmImage.getCDImage().getCImage();
			// A flat image is stored with the bytes of its file as its data (format "dcm"), as
			// volumes come with their raw data.
			if (cimage.getRawImage() == null && cimage.getArrImage() == null)
				cimage.setImageArr(FileTools.readAsBytes(info.getFile()));
			cimage.getImageInfo().setPatientID(patient.getPersonID());
			CImage saved = m_ImagingProxy.insertImage(patient, null, cimage, null, cimage.getArrImage(), 0, false, false,
					info.getFile().getAbsolutePath());
			TransferTools.importCImageValues(new DicomImportMediator(), m_ImagingProxy, saved,
					info.getFile().getAbsolutePath(), true, patient, null, true);
			if (info.is3D())
				m_Imported3dFilePaths.put(saved.getImageID(), info.getFile().getAbsolutePath());
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error("DicomImportDlg: failed to import " + info.getFile().getAbsolutePath(), e);
			return false;
		}
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	public DcmFileInfo getSelectedDcmFileInfo() {
		return m_SelectedDcmFileInfo;
	}

	/**
	 * @return the file paths of the imported volumes, by image id
	 */
	public HashMap<Integer,String> getImported3dFilePaths() {
		return m_Imported3dFilePaths;
	}

	public File getSelectedFolder() {
		return m_SelectedFolder;
	}

	/** Rows of the file list: patient name, patient id, image type, image date and file name. */
	private class FileTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		private final String[] m_Columns = { ResViewer.L_PATIENT_NAME, "ID", "Type", "Date", "File" };

		@Override
		public int getRowCount() {
			return m_Files.size();
		}

		@Override
		public int getColumnCount() {
			return m_Columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return m_Columns[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			DcmFileInfo info = m_Files.get(row);
			switch (column) {
			case 0:
				return info.getCPatient().getName(CPerson.NAME_ORDER_FIRST_LAST);
			case 1:
				return info.getCPatient().getExternalID();
			case 2:
				return ImageTools.getImageTypeString(new CImage(info.getImageInfo(), null));
			case 3:
				return RxTimeTools.formatDate(info.getImageInfo().getImageDate());
			default:
				return info.getFile().getName();
			}
		}
	}
}
