/*
 * DICOM administration of the imaging module: the table of the DICOM application entities, with
 * new and edit (title, host, port), their worklist and query/retrieve options and a verification
 * (C-ECHO) through the DICOM proxy; and which entity serves each role (storage, print, worklist,
 * query/retrieve, MPPS) for all workstations (global settings 170 to 173 and 191) and, where a role
 * allows it, for this workstation only (local settings 7003 to 7005).
 */
package renvitec.admin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;

import renvitec.res.ImagingLabels;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.DicomAe;
import sellemex.types.CDicomAe;

import solmetra.iserver.IResourceProxy;
import solmetra.melmetra.Device;

/**
 * The table rows and m_Aes are filled together in the same order, and the table has no sorter, so
 * a selected row index is also the index of its entity in m_Aes.
 */
public class DicomSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Roles: label, global setting key, local setting key (0 for none). */
	private static final Object[][] ROLES = { { ResImg.L_DICOM_STORAGE, 170, 7004 }, { ResImg.L_DICOM_PRINT, 171, 0 },
			{ ImagingLabels.L_DicomWorklist, 172, 7003 }, { ImagingLabels.L_DicomQueryRetrieve, 173, 7005 }, { "MPPS", 191, 0 } };

	/**
	 * Passed to doVerification with each C-ECHO that verifySelected sends.
	 */
	private static final int VERIFY_TIMEOUT_S = 10;

	private final Frame m_Parent;
	private final IBaseProxy m_BaseProxy;
	private final IImagingProxy m_ImagingProxy;
	private final IDicomProxy m_DicomProxy;
	private final Device m_ClientWorkstation;
	/**
	 * Holds the entities in table-row order; loadAes rebuilds it together with m_Model, and the
	 * role combos list these same objects.
	 */
	private final ArrayList<CDicomAe> m_Aes = new ArrayList<CDicomAe>();
	/**
	 * Cells are read-only because entities are changed only through the edit dialogs, which reload
	 * the table on OK.
	 */
	private final DefaultTableModel m_Model = new DefaultTableModel(
			new Object[] { ImagingLabels.L_AeTitle, ImagingLabels.L_Host, ImagingLabels.L_Port }, 0) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable m_Table = new JTable(m_Model);
	/**
	 * Indexed like ROLES: element i of each array shows the entity chosen for role i, for all
	 * workstations or for this workstation.
	 */
	private final JComboBox<Object>[] m_GlobalRoles;
	private final JComboBox<Object>[] m_LocalRoles;

	/**
	 * Java cannot create an array of a generic type, so the combo arrays are made raw and the cast
	 * is left unchecked.
	 */
	@SuppressWarnings("unchecked")
	public DicomSettingsPanel(Frame parent, IRxApplication app, IBaseProxy baseProxy, IImagingProxy imagingProxy, IDicomProxy dicomProxy,
			IResourceProxy resourceProxy, Device clientWorkstation) {
		super(new BorderLayout(0, 8));
		m_Parent = parent;
		m_BaseProxy = baseProxy;
		m_ImagingProxy = imagingProxy;
		m_DicomProxy = dicomProxy;
		m_ClientWorkstation = clientWorkstation;
		m_GlobalRoles = new JComboBox[ROLES.length];
		m_LocalRoles = new JComboBox[ROLES.length];

		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel aeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// A new entity starts with no ID, so the dialog inserts it instead of updating.
		aeButtons.add(button(ImagingLabels.L_New, () -> edit(new CDicomAe(new DicomAe(), null, null), 0)));
		// These buttons edit a clone of the selected entity, so a cancelled dialog leaves m_Aes
		// unchanged.
		aeButtons.add(button(ImagingLabels.L_Edit, () -> editSelected(0)));
		aeButtons.add(button(ImagingLabels.L_DicomWorklist, () -> editSelected(1)));
		aeButtons.add(button(ImagingLabels.L_DicomQueryRetrieve, () -> editSelected(2)));
		aeButtons.add(button(ImagingLabels.L_Verify, this::verifySelected));
		JPanel aePanel = new JPanel(new BorderLayout());
		aePanel.add(new JScrollPane(m_Table), BorderLayout.CENTER);
		aePanel.add(aeButtons, BorderLayout.SOUTH);

		// Labels and fields alternate: index 2i holds the all-workstations choice of role i and
		// 2i+1 its this-workstation choice, so the worklist (role 2) sits at indexes 4 and 5.
		String[] labels = new String[ROLES.length * 2];
		JComponent[] fields = new JComponent[ROLES.length * 2];
		for (int i = 0; i < ROLES.length; i++) {
			m_GlobalRoles[i] = new JComboBox<Object>();
			m_LocalRoles[i] = new JComboBox<Object>();
			labels[2 * i] = ROLES[i][0] + " (" + ImagingLabels.L_AllWorkstations + ")";
			fields[2 * i] = m_GlobalRoles[i];
			labels[2 * i + 1] = ROLES[i][0] + " (" + ImagingLabels.L_ThisWorkstation + ")";
			fields[2 * i + 1] = m_LocalRoles[i];
			// A local choice needs both a local key and a known workstation, because it is stored
			// under the device ID; print and MPPS have local key 0 and stay disabled.
			m_LocalRoles[i].setEnabled((Integer) ROLES[i][2] > 0 && clientWorkstation != null);
		}
		JPanel roles = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		roles.add(PanelFactory.createInputPanel(labels, fields, null));
		JPanel saveRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		saveRow.add(button(RxText.L_OK, this::saveRoles));
		roles.add(saveRow);

		add(aePanel, BorderLayout.CENTER);
		add(roles, BorderLayout.SOUTH);
		setBorder(PanelFactory.createFillerBorder());
		// Loading runs last, after the combos exist, because fillRole fills them.
		loadAes();
	}

	private static JButton button(String text, Runnable action) {
		JButton b = new JButton(text);
		b.addActionListener(e -> action.run());
		return b;
	}

	/** Reads the entities and fills the table and the role choices. */
	private void loadAes() {
		// Both lists are emptied first, so a failed read shows an empty table instead of stale
		// rows.
		m_Aes.clear();
		m_Model.setRowCount(0);
		try {
			ArrayList<CDicomAe> aes = m_ImagingProxy.selectDicomAes();
			if (aes != null) {
				m_Aes.addAll(aes);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("DicomSettingsPanel: loading AEs", e);
			JOptionPane.showMessageDialog(m_Parent, AdmText.MSG_FAILED_TO_GET_DICOM_AE + "\n" + e.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
		}
		for (CDicomAe cae : m_Aes) {
			DicomAe ae = cae.getAe();
			m_Model.addRow(new Object[] { ae.getAeTitle(), ae.getHostName(), ae.getPortNumber() });
		}
		for (int i = 0; i < ROLES.length; i++) {
			// A stored 0, or a missing setting, matches no entity and leaves "-" selected.
			fillRole(m_GlobalRoles[i], RxSettings.getGN((Integer) ROLES[i][1], 0));
			int localKey = (Integer) ROLES[i][2];
			fillRole(m_LocalRoles[i], localKey > 0 ? CLocalSettings.getIntVal(localKey, 0) : 0);
		}
	}

	/** The entities, after an empty choice ("none", or "as for all workstations"), with aeID chosen. */
	private void fillRole(JComboBox<Object> combo, int aeID) {
		combo.removeAllItems();
		// The first item added becomes the selection, so "-" stays selected unless an entity's ID
		// equals aeID.
		combo.addItem("-");
		for (CDicomAe cae : m_Aes) {
			combo.addItem(cae);
			if (cae.getAeID() == aeID) {
				combo.setSelectedItem(cae);
			}
		}
	}

	/**
	 * "-" gives 0, the value that is stored for no entity.
	 */
	private static int selectedAeID(JComboBox<Object> combo) {
		Object o = combo.getSelectedItem();
		return o instanceof CDicomAe ? ((CDicomAe) o).getAeID() : 0;
	}

	/**
	 * Only choices that differ from the cached value are sent: if key 170 holds 5 and storage
	 * still shows entity 5, nothing is written for it. An exception ends the loop, so the roles
	 * after the failing one are not saved.
	 */
	private void saveRoles() {
		try {
			for (int i = 0; i < ROLES.length; i++) {
				int globalKey = (Integer) ROLES[i][1];
				int id = selectedAeID(m_GlobalRoles[i]);
				if (id != RxSettings.getGN(globalKey, 0)) {
					DbTools.replaceGlobalSettingN(m_BaseProxy, globalKey, id, this);
				}
				int localKey = (Integer) ROLES[i][2];
				if (localKey > 0 && m_ClientWorkstation != null) {
					int localId = selectedAeID(m_LocalRoles[i]);
					if (localId != CLocalSettings.getIntVal(localKey, 0)) {
						DbTools.updateSettingN(m_BaseProxy, m_ClientWorkstation.getDeviceID(), localKey, localId);
					}
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(m_Parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	private CDicomAe getSelectedAe() {
		int row = m_Table.getSelectedRow();
		// The row maps straight to m_Aes because both were filled in the same order.
		return row < 0 ? null : m_Aes.get(row);
	}

	private void editSelected(int kind) {
		CDicomAe cae = getSelectedAe();
		if (cae != null) {
			// The dialog works on the clone and keeps its own copy of the old state for the
			// update.
			edit(CDicomAe.cloneAe(cae), kind);
		}
	}

	/** kind 0: title, host and port; 1: worklist options; 2: query/retrieve options. */
	private void edit(CDicomAe cae, int kind) {
		String path = AdmText.DICOM + " > " + (kind == 1 ? ImagingLabels.L_DicomWorklist
				: kind == 2 ? ImagingLabels.L_DicomQueryRetrieve : ImagingLabels.L_Edit);
		// kind picks the dialog: the worklist and query/retrieve dialogs add their options below
		// the general fields.
		DicomSetupDlg dlg = kind == 1 ? new DicomWorklistSetupDlg(m_Parent, this, path, m_ImagingProxy, cae)
				: kind == 2 ? new DicomQRSetupDlg(m_Parent, this, path, m_ImagingProxy, cae)
				: new DicomSetupDlg(m_Parent, this, path, m_ImagingProxy, cae);
		dlg.setVisible(true);
		// The reload also refills the role combos from the settings, so role choices not yet saved
		// are dropped.
		if (dlg.getReturnValue() == DicomSetupDlg.IDOK) {
			loadAes();
		}
	}

	/** Sends a C-ECHO to the selected entity and tells whether it answered. */
	private void verifySelected() {
		CDicomAe cae = getSelectedAe();
		if (cae == null || m_DicomProxy == null) {
			return;
		}
		DicomAe ae = cae.getAe();
		// The calling title is this workstation's default client AE title, looked up for device 0
		// when no workstation is known.
		String callingAe = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation != null ? m_ClientWorkstation.getDeviceID() : 0);
		try {
			// Returning without an exception counts as success; any exception is shown as a set-up
			// problem together with its message.
			m_DicomProxy.doVerification(ae.getHostName(), ae.getPortNumber(), null, callingAe, ae.getAeTitle(), VERIFY_TIMEOUT_S, null, null);
			JOptionPane.showMessageDialog(this, ImagingLabels.L_Verify + ": OK\n" + cae, AdmText.DICOM, JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			RxLogWriter.LOG.info("DicomSettingsPanel: verification of " + cae + " failed: " + e);
			JOptionPane.showMessageDialog(this, AdmText.MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP + "\n" + cae + "\n" + e.getMessage(),
					AdmText.DICOM, JOptionPane.WARNING_MESSAGE);
		}
	}
}
