/*
 * Form with a user name and a password field. init fills both, the password field with a stored
 * authentication token that the caller recognises when the user leaves it unchanged; the user name
 * row can be hidden to ask for a password alone.
 */
package belsatec.uikit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import belsatec.res.admin.ResAdmin;

public class CredentialsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel m_UserLabel = new JLabel(ResAdmin.L_USER_NAME);
	private final JTextField m_UserField = new JTextField(20);
	private final JPasswordField m_PasswordField = new JPasswordField(20);

	public CredentialsPanel() {
		super(new GridBagLayout());
		setOpaque(false);
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(2, 0, 2, 8);
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;
		gc.gridy = 0;
		add(m_UserLabel, gc);
		gc.gridy = 1;
		add(new JLabel(ResAdmin.L_PASSWORD), gc);
		gc.gridx = 1;
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy = 0;
		add(m_UserField, gc);
		gc.gridy = 1;
		add(m_PasswordField, gc);
	}

	/** Fills in the user name and, in the password field, the stored token. */
	public void init(String username, String token) {
		m_UserField.setText(username);
		m_PasswordField.setText(token);
	}

	public void setUserNameFieldVisible(boolean visible) {
		m_UserLabel.setVisible(visible);
		m_UserField.setVisible(visible);
	}

	public String getUsername() {
		return m_UserField.getText().trim();
	}

	public char[] getPassword() {
		return m_PasswordField.getPassword();
	}
}
