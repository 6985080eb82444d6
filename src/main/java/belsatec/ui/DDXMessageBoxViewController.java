/*
 * Controller of the DDX message box (DDXMessageBox.fxml): a title, a message, an optional link to
 * the DDX portal and one button. The button and the link are reported to the listener, if one
 * is set; the button also closes the box.
 */
package belsatec.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import belsatec.imodule.IRxApplication;

public class DDXMessageBoxViewController extends DDXBaseController {

	@FXML
	private Label titleLabel;
	@FXML
	private Label messageLabel;
	@FXML
	private Hyperlink portalLink;
	@FXML
	private Button closeButton;

	private DDXMessageBoxListener m_Listener;

	public DDXMessageBoxViewController(DDXViewFactory viewFactory, String fxmlName, IRxApplication app) {
		super(viewFactory, fxmlName, app);
	}

	public void setListener(DDXMessageBoxListener listener) {
		m_Listener = listener;
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	/** Sets the button text and the title; a null leaves that text as it is. */
	public void setLabels(String buttonTitle, String title) {
		if (buttonTitle != null)
			closeButton.setText(buttonTitle);
		if (title != null)
			titleLabel.setText(title);
	}

	/** Shows the link with the given text. */
	public void showHyperLink(String text) {
		portalLink.setText(text);
		portalLink.setVisible(true);
		portalLink.setManaged(true);
	}

	/** Closes the box if it is showing. */
	public void close() {
		if (messageLabel.getScene() != null && messageLabel.getScene().getWindow() instanceof Stage)
			viewFactory.closeStage((Stage) messageLabel.getScene().getWindow());
	}

	@FXML
	private void onClose() {
		DDXMessageBoxListener l = m_Listener;
		close();
		if (l != null)
			l.cancelPressed();
	}

	@FXML
	private void onLink() {
		if (m_Listener != null)
			m_Listener.hyperLinkPressed();
	}
}
