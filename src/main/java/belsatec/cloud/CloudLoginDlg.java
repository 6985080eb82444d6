/*
 * Signs the current user in to the cloud service. The cloud user name and stored password come
 * from the user's person record; with showLoginDlg the user can enter or correct them in this
 * dialog first. checkCloudKeys verifies that the user's key pair is in place and that the server
 * has the user's public key.
 */
package belsatec.cloud;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.admin.ResAdmin;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;

import solmetra.types.CPerson;
import solmetra.types.CUser;

public class CloudLoginDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final IRxApplication m_App;
	private final CUser m_User;
	private final JTextField m_UserName = new JTextField(25);
	private final JPasswordField m_Password = new JPasswordField(25);
	private boolean m_ShowLoginDlg = false;
	private boolean m_Cancelled = false;
	private boolean m_ConnectionOk = false;

	public CloudLoginDlg(IRxApplication app, CUser user, String title, boolean modal) {
		super(app.getMainFrame(), title, modal);
		m_App = app;
		m_User = user;
		CPerson person = user == null ? null : user.getCPerson();
		if (person != null) {
			m_UserName.setText(person.getCloudUserName());
			try {
				String pw = CloudTools.decryptCloudUserPassword(person.getCloudPassword());
				m_Password.setText(pw == null ? "" : pw);
			}
			catch (Exception e) {
				RxLogWriter.LOG.debug("CloudLoginDlg: no stored cloud password: " + e);
			}
		}
		createGUI();
	}

	private void createGUI() {
		JPanel contentPane = (JPanel) getContentPane();
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
		fields.setOpaque(false);
		fields.add(new JLabel(ResAdmin.L_USER_NAME));
		fields.add(m_UserName);
		fields.add(new JLabel(ResAdmin.L_PASSWORD));
		fields.add(m_Password);
		basePanel.add(fields);
		contentPane.add(basePanel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(m_App.getMainFrame());
	}

	/** Whether connectCloud first shows the dialog to enter the user name and password. */
	public void showLoginDlg(boolean show) {
		m_ShowLoginDlg = show;
	}

	/** Signs in with the user name and password; see isConnectionOk. */
	public void connectCloud() {
		m_ConnectionOk = false;
		if (m_ShowLoginDlg || m_UserName.getText().trim().isEmpty()) {
			m_Cancelled = true;
			setVisible(true); // modal: returns after OK or Cancel
			if (m_Cancelled) {
				return;
			}
		}
		CPerson person = m_User == null ? null : m_User.getCPerson();
		if (person == null) {
			return;
		}
		CloudResponseCarrier response = m_App.getCloudServices().setAuthenticated(m_UserName.getText().trim(),
				new String(m_Password.getPassword()), person.getPrivateKey(), person.getPublicKey());
		m_ConnectionOk = response != null && response.getHttpStatusCode() == 200;
		if (m_ConnectionOk) {
			m_ConnectionOk = checkCloudKeys();
		}
		else {
			RxLogWriter.LOG.info("Cloud login failed" + (response != null ? ": HTTP " + response.getHttpStatusCode() : ""));
		}
	}

	public boolean isConnectionOk() {
		return m_ConnectionOk;
	}

	/**
	 * @return true if the user has a key pair and the server holds the user's public key; when
	 *         the server has none yet, the user's public key is stored there
	 */
	public boolean checkCloudKeys() {
		CPerson person = m_User == null ? null : m_User.getCPerson();
		if (person == null || isEmpty(person.getPrivateKey()) || isEmpty(person.getPublicKey())) {
			RxLogWriter.LOG.info("Cloud keys missing for the user");
			return false;
		}
		CloudServicesProxyFacade cloud = m_App.getCloudServices();
		String cloudUser = person.getCloudUserName();
		String serverKey = cloud.getUsersPublicKey(cloudUser);
		if (isEmpty(serverKey)) {
			int status = cloud.setUsersPublicKey(person.getPublicKey(), cloudUser);
			if (status != 200) {
				RxLogWriter.LOG.info("Storing the cloud public key failed: " + status);
				return false;
			}
		}
		else if (!serverKey.trim().equals(person.getPublicKey().trim())) {
			RxLogWriter.LOG.info("Cloud public key of the user differs from the server's");
			return false;
		}
		cloud.setKeys(person.getPublicKey(), person.getPrivateKey());
		return true;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	@Override
	protected void onOK() {
		m_Cancelled = false;
		setVisible(false);
	}

	@Override
	protected void onCancel() {
		m_Cancelled = true;
		setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
