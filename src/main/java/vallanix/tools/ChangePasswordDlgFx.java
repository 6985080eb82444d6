/*
 * JavaFX content pane for changing a password, placed inside an FxDialog that it closes itself.
 * The constructor stacks a title, an optional requirements list built from settings, and a grid.
 * The grid holds a locked username field, three length-limited password fields, and the Cancel and
 * OK buttons. OK validates the new password locally, then calls updatePassword through the
 * resource proxy. Failures show an alert over the application's primary stage and leave the dialog
 * open; only success or Cancel set the parent's result and hide it.
 */
package vallanix.tools;

import java.awt.Toolkit;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FxDialog;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.PasswordValidationException;
import ralradex.tools.PasswordValidator;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;

public class ChangePasswordDlgFx extends VBox {

    private IResourceProxy m_ResourceProxy;
    private IRxApplication m_App;
    private FxDialog m_Parent;

    private TextField m_username;
    private PasswordField m_oldPwd;
    private PasswordField m_newPwd;
    private PasswordField m_newPwdRt;

    /**
     * The spacing of 8 passed to VBox separates the title, requirements and input rows. The
     * username is shown but disabled, so the name sent to the server is always this argument.
     */
    public ChangePasswordDlgFx(FxDialog parent, IRxApplication app, IResourceProxy resourceProxy, String username) {
        super(8);

        this.m_App = app;
        this.m_ResourceProxy = resourceProxy;
        this.m_Parent = parent;

        Label changePwdLabel = new Label(RxText.L_CHANGE_PWD);
        changePwdLabel.setId("hero-label");

        HBox title = new HBox(0, new Node[] { changePwdLabel });
        getChildren().add(title);

        HBox inputs = new HBox();
        GridPane inputGrid = new GridPane();

        inputGrid.setPadding(new Insets(8, 8, 0, 8));
        inputGrid.setHgap(16);
        inputGrid.setVgap(8);

        int pwdLength = RxSettings.getGN(2, -1);
        int pwdDigitRequired = RxSettings.getGN(18, 0);
        int pwdSpecialCharsRequired = RxSettings.getGN(19, 0);

        // The list is added only when at least one rule is active, and a length of zero or below,
        // including -1, omits the length item. Example: length 10 and special 1 with digit 0 give
        // the title followed by two bullet lines. The first line is formatted from
        // L_PASSWORD_MIN_LENGTH with 10.
        if (pwdLength > 0 || pwdDigitRequired != 0 || pwdSpecialCharsRequired != 0) {
            Text requirementsTitle = new Text(ResResource.L_PASSWORD_REQUIREMENTS + ":");
            String requirementList = "";
            requirementsTitle.getStyleClass().add("info-list-label");

            if (pwdLength > 0)
                requirementList += "\n" + " \u2022 " + String.format(ResResource.L_PASSWORD_MIN_LENGTH, pwdLength);

            if (pwdDigitRequired != 0)
                requirementList += "\n" + " \u2022 " + ResResource.L_PASSWORD_DIGIT_REQUIRED;

            if (pwdSpecialCharsRequired != 0)
                requirementList += "\n" + " \u2022 " + ResResource.L_PASSWORD_SPECIAL_CHARACTER_REQUIRED;

            Text requirementsItems = new Text(requirementList);
            requirementsItems.getStyleClass().add("info-list-items");

            TextFlow requirementsFlow = new TextFlow(requirementsTitle, requirementsItems);

            getChildren().add(requirementsFlow);
        }

        // Username field.
        Text usernameLabel = getLabel(ResResource.L_USERNAME + ":");
        m_username = new TextField(username);
        m_username.getStyleClass().add("text-input");
        m_username.setDisable(true);
        UsageTrackingTools.setOnlyIdForRobot(m_username, "ChangePassword_USERNAME_input");

        // Old password field.
        Text oldPwd = getLabel(ResourceLabels.L_OldPassword+":");
        m_oldPwd = getPasswordField(255);
        UsageTrackingTools.setOnlyIdForRobot(m_oldPwd, "ChangePassword_OLD_PASSWORD_input");

        // New password field.
        Text newPwd = getLabel(ResourceLabels.L_NewPassword+":");
        m_newPwd = getPasswordField(255);
        UsageTrackingTools.setOnlyIdForRobot(m_newPwd, "ChangePassword_NEW_PASSWORD_input");

        // New password field RT.
        Text newPwdRt = getLabel(ResResource.L_RETYPE_NEW_PASSWORD+":");
        m_newPwdRt = getPasswordField(255);
        UsageTrackingTools.setOnlyIdForRobot(m_newPwdRt, "ChangePassword_NEW_PASSWORD_AGAIN_input");

        // Ok button.
        Button okButton = new Button(RxText.L_OK);
        okButton.setOnAction((ae) -> {
            onOk();
        });
        okButton.getStyleClass().add("cta-button");
        UsageTrackingTools.register(okButton, "RxText.L_OK");

        // Cancel button
        Button cancelButton = new Button(RxText.L_CANCEL);
        // Cancel sets the parent's result to true and hides it, the same result that a successful
        // change sets.
        cancelButton.setOnAction((ae) -> {
            parent.setResult(true);
            parent.hide();
        });
        cancelButton.getStyleClass().add("normal-button");
        UsageTrackingTools.register(cancelButton, "RxText.L_CANCEL");

        HBox buttons = new HBox(cancelButton, okButton);

        buttons.setPadding(new Insets(8, 0, 0, 0));
        buttons.setSpacing(8);
        buttons.setAlignment(Pos.BASELINE_RIGHT);

        // Labels go in column 0, right-aligned against their inputs in column 1, one row per
        // field. The button row sits in column 1, row 4, so the buttons line up under the inputs.
        inputGrid.add(usernameLabel, 0, 0);
        GridPane.setHalignment(usernameLabel, HPos.RIGHT);
        inputGrid.add(m_username, 1, 0);

        inputGrid.add(oldPwd, 0, 1);
        GridPane.setHalignment(oldPwd, HPos.RIGHT);
        inputGrid.add(m_oldPwd, 1, 1);

        inputGrid.add(newPwd, 0, 2);
        GridPane.setHalignment(newPwd, HPos.RIGHT);
        inputGrid.add(m_newPwd, 1, 2);

        inputGrid.add(newPwdRt, 0, 3);
        GridPane.setHalignment(newPwdRt, HPos.RIGHT);
        inputGrid.add(m_newPwdRt, 1, 3);

        inputGrid.add(buttons, 1, 4);

        inputs.getChildren().add(inputGrid);

        this.getChildren().add(inputs);
    }

    private void onOk() {
        // PasswordField.getText returns the typed text directly as a String, unlike the char array
        // used by Swing.
        String pwd_old = m_oldPwd.getText();
        String pwd_new = m_newPwd.getText();
        String pwd_new_rt = m_newPwdRt.getText();

        PasswordValidator validator = new PasswordValidator();
        // A local validation failure shows an alert and returns, keeping the typed entries so the
        // user can correct them.
        try {
            validator.validatePassword(pwd_new, pwd_new_rt);

        } catch (PasswordValidationException e) {
            handlePwValidationException(e);
            return;
        }

        try {
            // The username is read back from the disabled field, so it is always the name passed
            // to the constructor.
            m_ResourceProxy.updatePassword(m_username.getText(), pwd_old, pwd_new, m_App.getClientWorkstation());

        } catch (Exception e) {
            // A PasswordValidationException from the server is shown like a local one. Anything
            // else is logged both as caught and as an info line with the exception's toString, and
            // the user sees its message under a database error title.
            if (e instanceof PasswordValidationException) {
                handlePwValidationException((PasswordValidationException) e);
            } else {
                RxLogWriter.LOG.catching(e);
                String msg = "" + AdmText.M_PWD_CHANGE_FAILED + "\n" + e;
                RxLogWriter.LOG.info(msg, true);
                msg = "" + AdmText.M_PWD_CHANGE_FAILED + "\n" + "\n" + e.getMessage();
                FxTools.showFxAlertDialog(m_App.getPrimaryStage(), ralradex.res.RxText.T_ERR_DB, msg, Alert.AlertType.ERROR, false);
            }
            // Every failure returns here, so the dialog stays open and the user can retry.
            return;
        }

        // Only a successful update reaches this point, which marks the parent's result and hides
        // it.
        m_Parent.setResult(true);
        m_Parent.hide();
    }

    private void handlePwValidationException(PasswordValidationException e) {
        // The caption is at index 0 and the message at index 1 of the array from LoginUtils.
        String captionAndMsg[] = vallanix.tools.LoginUtils.getPasswordChangeErrorMessage(e);
        FxTools.showFxAlertDialog(m_App.getPrimaryStage(), captionAndMsg[0], captionAndMsg[1], Alert.AlertType.ERROR, false);
    }

    /**
     * Builds a password field that caps its content at maxLength. Example with 255: pasting 300
     * characters keeps the first 255 and beeps once. The setText call then fires the listener
     * again with 255 characters, which is not over the limit, so the truncation does not repeat.
     */
    private PasswordField getPasswordField(int maxLength) {
        PasswordField pf = new PasswordField();
        // truncate input longer than maxLength and beep
        pf.textProperty().addListener((observable, oldValue, newValue) -> {
            if (pf.getText().length() > maxLength) {
                String s = pf.getText().substring(0, maxLength);
                Toolkit.getDefaultToolkit().beep();
                pf.setText(s);
            }
        });
        pf.getStyleClass().add("text-input");

        return pf;
    }

    private Text getLabel(String text) {
        // Every grid label is a Text node styled input-label, not a Label control.
        Text t = new Text(text);
        t.getStyleClass().add("input-label");

        return t;
    }

}
