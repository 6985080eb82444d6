/*
 * Asks the user to confirm ordering an automatic cephalometric analysis of the image shown in the
 * order dialog: the service description and the two order confirmation texts, with OK to order
 * and Cancel to go back. getReturnValue is IDOK (0) for an order.
 */
package renvitec.ui;

import java.awt.Dialog;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public class SendToAutoTraceConfirmationDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	public SendToAutoTraceConfirmationDlg(Dialog owner) {
		super(owner, ResImg.L_CEPHX_ORDER_ANALYSIS, true, false);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		for (String text : new String[] { ResImg.L_CEPHX_SERVICE_DESCRIPTION, ResImg.MSG_CEPHX_ORDER_CONFIRMATION_1,
				ResImg.MSG_CEPHX_ORDER_CONFIRMATION_2 }) {
			JLabel label = new JLabel("<html><body style='width:320px'>" + text + "</body></html>");
			label.setAlignmentX(LEFT_ALIGNMENT);
			panel.add(label);
			panel.add(PanelFactory.createFillerY());
		}
		panel.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	protected void onOK() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
