/*
 * Modal Swing dialog that lets a given user change their own password. The constructor rejects an
 * empty username, then builds four label and field pairs indexed by the IDXU constants. It also
 * adds a requirements help text taken from settings, then fills and locks the username field. On
 * OK, PasswordValidator checks the new password and its retype locally before updatePassword goes
 * through the resource proxy. Validation failures from either side are shown using the caption and
 * message pair from LoginUtils.
 */
package vallanix.tools;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.PasswordValidationException;
import ralradex.tools.PasswordValidator;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.IncorrectUserException;
import solmetra.melmetra.User;

public final class ChangePasswordDlg extends RxDialog {

    private IResourceProxy m_ResourceProxy;
    private IRxApplication m_App;

    /**
     * Parallel arrays of labels and fields, both of length NUM_U_FIELDS and addressed by the IDXU
     * indices. PanelFactory pairs them by position, so the indices must stay 0 to 3 and in step
     * with each other.
     */
    private String[] m_labelStringsUser;
    private JTextField[] m_entryFieldsUser;

    protected JButton m_ButtonChangePwd;

    private User user;

    private static final int IDXU_USERNAME = 0;
    private static final int IDXU_OLD_PASSWORD = 1;
    private static final int IDXU_NEW_PASSWORD = 2;
    private static final int IDXU_RT_NEW_PASSWORD = 3;
    private static final int NUM_U_FIELDS = 4;

    /**
     * Throws IncorrectUserException before any GUI is built when the username is null or empty.
     * create_GUI must run before setUserFields, because the field array that setUserFields writes
     * to is created only there.
     */
    public ChangePasswordDlg(Frame frameParent, User user, IResourceProxy resourceProxy, IRxApplication app) throws Exception {
        super(frameParent, "", true, true);

        String strUsername = user.getUsername();

        if (strUsername == null || strUsername.length() == 0)
            throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);

        this.user = user;
        m_ResourceProxy = resourceProxy;
        m_App = app;

        create_GUI(frameParent);
        setLocationRelativeTo(frameParent);

        setTitle(AdmText.L_CHANGE_PASSWORD);

        setUserFields();
        pack();
    }

    private void create_GUI(Frame frameParent) {
        JComponent[] ucomponents;
        JPanel userPanel;

        // Create fields
        createUserFields();
        userPanel = PanelFactory.createInputPanel(m_labelStringsUser, m_entryFieldsUser, null);
        ucomponents = new JComponent[] { userPanel };
        LayoutTools.makeSameSize(ucomponents, (short) 1);

        Action actionPwdChanged = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        };

        // Pressing Enter in the retype field submits through onOK, the same path as the OK button.
        m_entryFieldsUser[IDXU_RT_NEW_PASSWORD].addActionListener(actionPwdChanged);

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.add(userPanel);
        contentPane.setBorder(PanelFactory.createFillerBorder());

        String helpText = null;

        // Each requirement line appears only when its setting is active. A length of zero or
        // below, including -1, adds no length line, while the digit and special-character rules
        // show for any non-zero value. Example: length 8, digit 1 and special 0 give a list with
        // only the length and digit items.
        int pwdLength = RxSettings.getGN(2, -1);
        int pwdDigitRequired = RxSettings.getGN(18, 0);
        int pwdSpecialCharsRequired = RxSettings.getGN(19, 0);

        if (pwdLength > 0 || pwdDigitRequired != 0 || pwdSpecialCharsRequired != 0) {
            helpText = "<html>Password requirements: <br><ul>";

            if (pwdLength > 0)
                helpText += " <li> Minimum password length is " + pwdLength + " characters </li>";

            if (pwdDigitRequired != 0)
                helpText += " <li> At least one digit required </li>";

            if (pwdSpecialCharsRequired != 0)
                helpText += " <li> At least one special character required <br></li></ul>";

            helpText += " <ul>";
        }

        if (helpText != null)
            setHelpText(helpText);

        addOkCancelPanel();
        pack();
        m_entryFieldsUser[IDXU_USERNAME].requestFocusInWindow();
    }

    private void createUserFields() {
        m_labelStringsUser = new String[NUM_U_FIELDS];
        m_entryFieldsUser = new JTextField[NUM_U_FIELDS];

        m_labelStringsUser[IDXU_USERNAME] = ResourceLabels.L_Username;
        m_labelStringsUser[IDXU_OLD_PASSWORD] = ResourceLabels.L_OldPassword;
        m_labelStringsUser[IDXU_NEW_PASSWORD] = ResourceLabels.L_NewPassword;
        m_labelStringsUser[IDXU_RT_NEW_PASSWORD] = ResResource.L_RETYPE_NEW_PASSWORD;

        // The username field accepts up to 85 characters through setMaxLength, while each password
        // field accepts 255.
        m_entryFieldsUser[IDXU_USERNAME] = new RxTextField(25);
        RxTextField temp = (RxTextField) m_entryFieldsUser[IDXU_USERNAME];
        temp.setMaxLength(85);

        m_entryFieldsUser[IDXU_OLD_PASSWORD] = new RxPasswordField(25);
        ((RxPasswordField) m_entryFieldsUser[IDXU_OLD_PASSWORD]).setMaxLength(255);

        m_entryFieldsUser[IDXU_NEW_PASSWORD] = new RxPasswordField(25);
        ((RxPasswordField) m_entryFieldsUser[IDXU_NEW_PASSWORD]).setMaxLength(255);

        m_entryFieldsUser[IDXU_RT_NEW_PASSWORD] = new RxPasswordField(25);
        ((RxPasswordField) m_entryFieldsUser[IDXU_RT_NEW_PASSWORD]).setMaxLength(255);

    }

    /**
     * Fills in the username from the user and makes it read-only and non-focusable, so the change
     * always targets the user given to the constructor.
     */
    private final void setUserFields() {
        if (user != null) {
            m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());
            m_entryFieldsUser[IDXU_USERNAME].setEditable(false);
            m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);
        }

    }

    @Override
    protected int getHelpCode() {
        return 990;
    }

    @Override
    protected void onOK() {
        // Change password
        String pwd_old = new String(((JPasswordField) m_entryFieldsUser[IDXU_OLD_PASSWORD]).getPassword());
        String pwd_new = new String(((JPasswordField) m_entryFieldsUser[IDXU_NEW_PASSWORD]).getPassword());
        String pwd_new_rt = new String(((JPasswordField) m_entryFieldsUser[IDXU_RT_NEW_PASSWORD]).getPassword());

        PasswordValidator validator = new PasswordValidator();
        // Local check of the new password against its retype. On failure the error is shown and
        // the method returns, so the dialog stays open for correction.
        try {
            validator.validatePassword(pwd_new, pwd_new_rt);

        } catch (PasswordValidationException e) {
            handlePwValidationException(e);
            return;
        }

        try {
            // Sends the old and new passwords together with the client workstation. The server may
            // also reject the new password with a PasswordValidationException, which is shown the
            // same way as a local validation failure.
            m_ResourceProxy.updatePassword(user.getUsername(), pwd_old, pwd_new, m_App.getClientWorkstation());
        } catch (Exception e) {

            if (e instanceof PasswordValidationException) {
                handlePwValidationException((PasswordValidationException) e);
            } else {
                // Other failures are logged twice: once as the caught exception and once as an
                // info line holding the exception's toString. The user sees only its message,
                // under a database error title.
                RxLogWriter.LOG.catching(e);
                String msg = "" + AdmText.M_PWD_CHANGE_FAILED + "\n" + e;
                RxLogWriter.LOG.info(msg, true);
                msg = "" + AdmText.M_PWD_CHANGE_FAILED + "\n" + "\n" + e.getMessage();
                JOptionPane.showMessageDialog(this, msg, ralradex.res.RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            }

        }

        // Reached after success and after a server-side error alike. Because the message dialog is
        // modal, the dialog closes once any error has been acknowledged; only a local validation
        // failure returns earlier and keeps it open.
        dispose();
    }

    /**
     * LoginUtils returns a two-element array with the caption at index 0 and the message at index
     * 1.
     */
    private void handlePwValidationException(PasswordValidationException e) {
        String captionAndMsg[] = vallanix.tools.LoginUtils.getPasswordChangeErrorMessage(e);
        JOptionPane.showMessageDialog(this, captionAndMsg[1] /* msg */, captionAndMsg[0] /* caption */,
                JOptionPane.ERROR_MESSAGE);
    }

}
