/*
 * Edits a DICOM application entity: its AE title, host and port, and, in the subclasses, the
 * options of its role (worklist, query/retrieve), which they add to m_InputPanel and write into
 * m_CAe before onOK runs. OK stores the entity through the imaging proxy, as a new one when it has
 * no id yet; getDicomAe then gives the stored entity. Cancel leaves it unchanged.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.res.ImagingLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.DicomAe;
import sellemex.types.CDicomAe;

public class DicomSetupDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	protected final IImagingProxy m_ImagingProxy;
	/** The entity being edited; subclasses write their options into it. */
	protected CDicomAe m_CAe;
	/** The entity as it was, for the update. */
	private final CDicomAe m_OldAe;
	/** Panel below the general fields, for the options of a subclass. */
	protected final JPanel m_InputPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	private final JTextField m_AeTitle = new JTextField(16);
	private final JTextField m_Host = new JTextField(16);
	private final JTextField m_Port = new JTextField(6);

	/**
	 * @param searchPath where the settings are found in the administration (shown as title)
	 */
	public DicomSetupDlg(Frame owner, Component source, String searchPath, IImagingProxy imagingProxy, CDicomAe cae) {
		super(owner, searchPath, true);
		m_ImagingProxy = imagingProxy;
		m_CAe = cae;
		m_OldAe = CDicomAe.cloneAe(cae);
		createUI(source != null ? source : owner);
	}

	public DicomSetupDlg(JDialog owner, Component source, String searchPath, IImagingProxy imagingProxy, CDicomAe cae) {
		super(owner, searchPath, true);
		m_ImagingProxy = imagingProxy;
		m_CAe = cae;
		m_OldAe = CDicomAe.cloneAe(cae);
		createUI(source != null ? source : owner);
	}

	private void createUI(Component source) {
		DicomAe ae = m_CAe.getAe();
		m_AeTitle.setText(ae.getAeTitle() != null ? ae.getAeTitle() : "");
		m_Host.setText(ae.getHostName() != null ? ae.getHostName() : "");
		m_Port.setText(ae.getPortNumber() > 0 ? Integer.toString(ae.getPortNumber()) : "104");
		JPanel general = PanelFactory.createInputPanel(new String[] { ImagingLabels.L_AeTitle, ImagingLabels.L_Host, ImagingLabels.L_Port },
				new JComponent[] { m_AeTitle, m_Host, m_Port }, null);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		panel.add(general);
		panel.add(PanelFactory.createFillerY());
		m_InputPanel.setOpaque(false);
		panel.add(m_InputPanel);
		panel.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source);
	}

	@Override
	protected void onOK() {
		String title = m_AeTitle.getText().trim();
		int port;
		try {
			port = Integer.parseInt(m_Port.getText().trim());
		} catch (NumberFormatException e) {
			port = -1;
		}
		// An AE title has at most 16 characters; the port is a TCP port.
		if (title.isEmpty() || title.length() > 16 || m_Host.getText().trim().isEmpty() || port <= 0 || port > 65535) {
			JOptionPane.showMessageDialog(this, ImagingLabels.L_AeTitle + ", " + ImagingLabels.L_Host + ", " + ImagingLabels.L_Port, getTitle(),
					JOptionPane.WARNING_MESSAGE);
			m_ReturnValue = IDCANCEL;
			return;
		}
		DicomAe ae = m_CAe.getAe();
		ae.setAeTitle(title);
		ae.setHostName(m_Host.getText().trim());
		ae.setPortNumber(port);
		try {
			m_CAe = ae.getAeID() > 0 ? m_ImagingProxy.updateDicomAe(m_OldAe, m_CAe) : m_ImagingProxy.insertDicomAe(m_CAe);
		} catch (Exception e) {
			RxLogWriter.LOG.error("DicomSetupDlg: saving " + title, e);
			JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			m_ReturnValue = IDCANCEL;
			return;
		}
		dispose();
	}

	/** The entity as stored by OK. */
	public CDicomAe getDicomAe() {
		return m_CAe;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
