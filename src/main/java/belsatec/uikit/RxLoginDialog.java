/*
 * Modal dialog that asks for a user name and a password for a service, with a message above the
 * fields. After it closes, getReturnValue tells whether the user confirmed (IDOK) or cancelled
 * (IDCANCEL), and the entered credentials can be read.
 */
package belsatec.uikit;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RxLoginDialog extends RxDialog {
	private static final long serialVersionUID = 1L;

	private final CredentialsPanel m_Credentials = new CredentialsPanel();

	public RxLoginDialog(Frame owner, String title, String message, String initialUsername) {
		super(owner, title, true);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		if (message != null) {
			JLabel label = new JLabel("<html>" + message + "</html>");
			label.setAlignmentX(LEFT_ALIGNMENT);
			panel.add(label);
			panel.add(PanelFactory.createFillerY());
		}
		m_Credentials.init(initialUsername, "");
		m_Credentials.setAlignmentX(LEFT_ALIGNMENT);
		panel.add(m_Credentials);
		panel.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	public String getUsername() {
		return m_Credentials.getUsername();
	}

	public char[] getPassword() {
		return m_Credentials.getPassword();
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
