/*
 * Edits the workstation's TWAIN import settings, kept as local settings of the workstation:
 * show the launch dialog (85), import automatically (80), wait for the scanner program to close
 * (83), capture into a study (89), and the flags of setting 84 (prefer memory transfer, use the
 * source as intraoral camera). OK writes the changed values to the server and the local cache.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;

import solmetra.melmetra.Device;

public class TwainSettingsDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private final IBaseProxy m_BaseProxy;
	private final Device m_ClientWorkstation;
	private final JCheckBox m_ShowLaunchDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_LAUNCH_DIALOG);
	private final JCheckBox m_AutoImport = new JCheckBox(ResImg.L_TWAIN_AUTO_IMPORT);
	private final JCheckBox m_WaitForClose = new JCheckBox(ResImg.L_TWAIN_WAIT_FOR_CLOSE);
	private final JCheckBox m_UseStudy = new JCheckBox(ResImg.L_TWAIN_USE_STUDY);
	private final JCheckBox m_PreferMemxfer = new JCheckBox(ResImg.L_TWAIN_PREFER_MEMXFER);
	private final JCheckBox m_UseAsIntracam = new JCheckBox(ResImg.L_TWAIN_USE_AS_INTRACAM);

	/**
	 * @param mainFrame owner of the dialog
	 * @param owner     frame to open over when the source is not shown; may be null
	 * @param source    component the dialog opens beside; may be null
	 */
	public TwainSettingsDlg(Frame mainFrame, Frame owner, Component source, IBaseProxy baseProxy, Device clientWorkstation) {
		super(mainFrame, ResImg.L_TWAIN_SETTINGS, true);
		m_BaseProxy = baseProxy;
		m_ClientWorkstation = clientWorkstation;

		m_ShowLaunchDialog.setSelected(CLocalSettings.getIntVal(85, 1) != 0);
		m_AutoImport.setSelected(CLocalSettings.getIntVal(80, 0) != 0);
		m_WaitForClose.setSelected(CLocalSettings.getIntVal(83, 0) != 0);
		m_UseStudy.setSelected(CLocalSettings.getIntVal(89, 0) != 0);
		TwainSettingBitField bits = new TwainSettingBitField(CLocalSettings.getIntVal(84, 0));
		m_PreferMemxfer.setSelected(bits.getBit(TwainSettingBitField.BIT_TWAIN_PREFER_MEMXFER));
		m_UseAsIntracam.setSelected(bits.getBit(TwainSettingBitField.BIT_TWAIN_USE_AS_INTRACAM));

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		for (JCheckBox cb : new JCheckBox[] { m_ShowLaunchDialog, m_AutoImport, m_WaitForClose, m_UseStudy, m_PreferMemxfer,
				m_UseAsIntracam }) {
			cb.setOpaque(false);
			cb.setAlignmentX(LEFT_ALIGNMENT);
			panel.add(cb);
		}
		panel.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source != null ? source : owner != null ? owner : mainFrame);
	}

	@Override
	protected void onOK() {
		TwainSettingBitField bits = new TwainSettingBitField(CLocalSettings.getIntVal(84, 0));
		bits.setBit(TwainSettingBitField.BIT_TWAIN_PREFER_MEMXFER, m_PreferMemxfer.isSelected());
		bits.setBit(TwainSettingBitField.BIT_TWAIN_USE_AS_INTRACAM, m_UseAsIntracam.isSelected());
		int wsID = m_ClientWorkstation.getDeviceID();
		try {
			save(wsID, 85, m_ShowLaunchDialog.isSelected() ? 1 : 0, 1);
			save(wsID, 80, m_AutoImport.isSelected() ? 1 : 0, 0);
			save(wsID, 83, m_WaitForClose.isSelected() ? 1 : 0, 0);
			save(wsID, 89, m_UseStudy.isSelected() ? 1 : 0, 0);
			save(wsID, 84, bits.getValue(), 0);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return;
		}
		dispose();
	}

	/** Writes the setting only when it differs from the stored value. */
	private void save(int wsID, int key, int value, int def) throws Exception {
		if (CLocalSettings.getIntVal(key, def) != value) {
			DbTools.updateSettingN(m_BaseProxy, wsID, key, value);
		}
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
