/*
 * Edits how the 2D module prints, kept as local settings of the workstation: the page margins in
 * millimetres (top 72, bottom 73, left 70, right 71), the orientation (74: 0 chosen from the
 * images, 1 portrait, 2 landscape), the magnification of intraoral images in percent (35) and
 * whether images are fitted to the page (76). OK writes the changed values to the server and the
 * local cache.
 */
package renvitec.ui;

import java.awt.Frame;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.res.ImagingLabels;

import ralradex.iserver.IBaseProxy;
import ralradex.melmetra.LocalSetting;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;

import solmetra.melmetra.Device;

public class ImgPrintSetupDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private static final int[] MARGIN_KEYS = { 72, 73, 70, 71 };

	private final IBaseProxy m_BaseProxy;
	private final Device m_ClientWorkstation;
	private final JSpinner[] m_Margins = new JSpinner[4];
	private final JComboBox<String> m_Orientation;
	private final JSpinner m_Magnification;
	private final JCheckBox m_FitToPage = new JCheckBox();

	/**
	 * @param source component the dialog opens beside
	 * @param modal  whether the dialog blocks until closed
	 */
	public ImgPrintSetupDlg(Frame owner, JComponent source, Device clientWorkstation, IBaseProxy baseProxy, boolean modal) {
		super(owner, RxText.L_PRINT_SETUP, modal);
		m_BaseProxy = baseProxy;
		m_ClientWorkstation = clientWorkstation;

		for (int i = 0; i < 4; i++) {
			m_Margins[i] = new JSpinner(new SpinnerNumberModel(CLocalSettings.getDoubleValue(MARGIN_KEYS[i], 10.0), 0.0, 100.0, 1.0));
		}
		m_Orientation = new JComboBox<String>(new String[] { ImagingLabels.L_Automatic, ResImg.L_PRINT_PAGE_SETUP_PORTRAIT,
				ResImg.L_PRINT_PAGE_SETUP_LANDSCAPE });
		int orientation = CLocalSettings.getIntVal(74, 2);
		m_Orientation.setSelectedIndex(orientation == 1 || orientation == 2 ? orientation : 0);
		m_Magnification = new JSpinner(new SpinnerNumberModel(Math.max(40, Math.min(400, CLocalSettings.getIntVal(35, 100))), 40, 400, 10));
		m_FitToPage.setSelected(CLocalSettings.getIntVal(76, 1) > 0);
		m_FitToPage.setOpaque(false);

		String[] labels = { ResImg.L_PRINT_PAGE_SETUP_TOP_MARGIN + " (mm)", ResImg.L_PRINT_PAGE_SETUP_BOTTOM_MARGIN + " (mm)",
				ResImg.L_PRINT_PAGE_SETUP_LEFT_MARGIN + " (mm)", ResImg.L_PRINT_PAGE_SETUP_RIGHT_MARGIN + " (mm)",
				ResImg.L_PRINT_PAGE_SETUP_ORIENTATION, ImagingLabels.L_Magnification + " (%)", RxText.L_FIT };
		JComponent[] fields = { m_Margins[0], m_Margins[1], m_Margins[2], m_Margins[3], m_Orientation, m_Magnification, m_FitToPage };
		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		panel.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	@Override
	protected void onOK() {
		int wsID = m_ClientWorkstation.getDeviceID();
		try {
			for (int i = 0; i < 4; i++) {
				double mm = ((Number) m_Margins[i].getValue()).doubleValue();
				if (mm != CLocalSettings.getDoubleValue(MARGIN_KEYS[i], 10.0)) {
					// Decimal settings are kept as text.
					LocalSetting ls = new LocalSetting();
					ls.setStringValue(String.format(Locale.ROOT, "%.1f", mm));
					DbTools.updateSetting(m_BaseProxy, MARGIN_KEYS[i], wsID, ls);
				}
			}
			save(wsID, 74, m_Orientation.getSelectedIndex(), 2);
			save(wsID, 35, ((Number) m_Magnification.getValue()).intValue(), 100);
			save(wsID, 76, m_FitToPage.isSelected() ? 1 : 0, 1);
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
