/*
 * Dialog for choosing a DICOM node (application entity) from the ones set up on the imaging
 * server, listed by AE title. The list comes from the caller or, when none is given, from the
 * server; the current node is preselected. After OK, getSelectedAe gives the chosen one.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

public class DicomAeSelectionDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private final JList<CDicomAe> m_List;
	private CDicomAe m_Selected = null;

	/**
	 * @param parent    component the dialog opens over; may be null
	 * @param message   text shown above the list
	 * @param aeList    nodes to offer, or null to read them from the imaging server
	 * @param currentAe node to preselect; may be null
	 */
	public DicomAeSelectionDlg(Frame owner, Component parent, String message, IBaseProxy baseProxy,
			IImagingProxy imagingProxy, ArrayList<CDicomAe> aeList, CDicomAe currentAe) {
		super(owner, AdmText.DICOM, true);
		if (aeList == null) {
			try {
				aeList = imagingProxy.selectDicomAes();
			} catch (Exception e) {
				RxLogWriter.LOG.error("DicomAeSelectionDlg: reading the DICOM nodes failed", e);
				JOptionPane.showMessageDialog(parent != null ? parent : owner, AdmText.MSG_FAILED_TO_GET_DICOM_AE,
						AdmText.DICOM, JOptionPane.WARNING_MESSAGE);
			}
		}
		m_List = new JList<>(aeList != null ? aeList.toArray(new CDicomAe[0]) : new CDicomAe[0]);
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel,
					boolean focus) {
				String t = value instanceof CDicomAe && ((CDicomAe) value).getAe() != null
						? ((CDicomAe) value).getAe().getAeTitle() : "";
				return super.getListCellRendererComponent(list, t, index, sel, focus);
			}
		});
		if (currentAe != null && currentAe.getAe() != null) {
			for (int i = 0; i < m_List.getModel().getSize(); i++) {
				CDicomAe ae = m_List.getModel().getElementAt(i);
				if (ae.getAe() != null && ae.getAe().getAeID() == currentAe.getAe().getAeID())
					m_List.setSelectedIndex(i);
			}
		}
		JPanel panel = PanelFactory.createEmptyPanel(javax.swing.BoxLayout.Y_AXIS);
		panel.setBorder(PanelFactory.createFillerBorder());
		if (message != null) {
			JLabel label = new JLabel(message);
			label.setAlignmentX(LEFT_ALIGNMENT);
			panel.add(label);
			panel.add(PanelFactory.createFillerY(4));
		}
		JScrollPane sp = new JScrollPane(m_List);
		sp.setPreferredSize(new Dimension(280, 180));
		sp.setAlignmentX(LEFT_ALIGNMENT);
		panel.add(sp);
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(parent != null ? parent : owner);
	}

	/** The node chosen with OK, or null. */
	public CDicomAe getSelectedAe() {
		return m_Selected;
	}

	@Override
	protected void onOK() {
		m_Selected = m_List.getSelectedValue();
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
