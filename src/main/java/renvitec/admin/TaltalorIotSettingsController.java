/*
 * Drives the admin page for the server's IoT connection. It loads saved global settings into the
 * view, sends button actions to the server as connection events through the model's base proxy,
 * and writes changed settings both to the server and to the local RxSettings cache. Construction
 * registers with the view, fills it, and starts two single-thread schedulers: one polls server
 * status every 5 seconds, the other polls client location every 30 seconds. Both pollers skip
 * their work while m_idle is set. Connecting runs a token query on a daemon thread whose Task
 * message is bound to the status label, and the status poller leaves that label alone while the
 * binding exists.
 */
package renvitec.admin;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import belsatec.res.admin.ResAdmin;

import ralradex.pmiot.PmIotIntegration;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;

public class TaltalorIotSettingsController {

    private TaltalorIotSettings m_model;
    private TaltalorIotSettingsView m_view;

    /**
     * Set only when START_CONNECTION reports SUCCESS, and it then already has the user code
     * appended. It stays null until then, and resetConnectionAttempt leaves it unchanged.
     */
    private String m_verificationUri;
    private String m_userCode;
    /**
     * Mirrors the saved default-URI flag (setting 2502). handleUriRadioButtonSelection compares
     * the current radio choice against it to decide whether Save is shown.
     */
    private boolean m_useTaltalorIotDefaultUri;

    /**
     * Replaced by each successful connect attempt; only the most recent token query thread is
     * referenced.
     */
    private Thread m_tokenQueryThread;
    /**
     * Read by both scheduler threads and written through setIdle, hence atomic. It starts false,
     * so the first ticks at time 0 already do work.
     */
    private AtomicBoolean m_idle = new AtomicBoolean(false);

    public TaltalorIotSettingsController(TaltalorIotSettings model, TaltalorIotSettingsView view) {
        m_model = model;
        m_view = view;
        m_view.setController(this);
        this.setView();

        // Only the constructors' side effect matters here. Each starts its own scheduler, and no
        // reference to either is kept, so pausing is done only through setIdle.
        new ServerStatusMonitorExecutorService();
        new ClientLocationMonitorExecutorService();
    }

    /**
     * Polls the server connection state at a fixed 5 second rate, with the first run immediately.
     */
    public class ServerStatusMonitorExecutorService {
        private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        public ServerStatusMonitorExecutorService() {
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Do not get UI updates while idle
                    if (!m_idle.get()) {
                        // Do not get UI updates while the status text is bound to the token query task,
                        // to avoid the Connecting status being overwritten
                        if (!m_view.getServerStatusValue().textProperty().isBound()) {
                            TaltalorIotSettingsController.this.updateServerStatusValue();
                        }
                    }
                }
            }, 0, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Polls this client's assigned location every 30 seconds, with the first run immediately.
     * Unlike the status poller it has no binding check, because it writes a different label.
     */
    public class ClientLocationMonitorExecutorService {
        private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        public ClientLocationMonitorExecutorService() {
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Do not get UI updates while idle
                    if (!m_idle.get()) {
                        TaltalorIotSettingsController.this.updateClientLocationValue();
                    }
                }
            }, 0, 30, TimeUnit.SECONDS);
        }
    }

    /**
     * Loads the view from saved settings. Setting 2501 above 0 selects connection On. Setting 2502
     * defaults to 1, so an absent value means the default URI. Setting 2503 falls back to the
     * default URI string.
     */
    public void setView() {
        // Set RadioButtons based on saved settings
        if (RxSettings.getGN(2501, 0) > 0) {
            m_view.getRomexisServerPmIotConnectionToggleGroup().selectToggle(m_view.getRomexisServerPmIotConnectionOn());
        } else  {
            m_view.getRomexisServerPmIotConnectionToggleGroup().selectToggle(m_view.getRomexisServerPmIotConnectionOff());
        }
        if (RxSettings.getGN(2502, 1) > 0) {
            m_view.getRomexisServerPmIotCustomUriToggleGroup().selectToggle(m_view.getRomexisServerPmIotDefaultUriOn());
            // The flag must be set before handleUriRadioButtonSelection runs, because that method
            // compares the selection against it.
            m_useTaltalorIotDefaultUri = true;
            this.handleUriRadioButtonSelection(true);
        } else  {
            m_view.getRomexisServerPmIotCustomUriToggleGroup().selectToggle(m_view.getRomexisServerPmIotDefaultUriOff());
            m_useTaltalorIotDefaultUri = false;
            this.handleUriRadioButtonSelection(false);
        }

        // Set even custom URI
        String customUri = RxSettings.getGS(2503, "https://api.insights.taltalor.com");
        // Fills the custom URI field only when a non-default URI is stored. Saving the default URI
        // writes that same string to 2503, so the field then stays as the view built it.
        if (!"https://api.insights.taltalor.com".equals(customUri)) {
            m_view.getRomexisServerPmIotCustomUriTextField().setText(customUri);
        }

        // Set Client IoT id to UI
        String clientIotId = CLocalSettings.getStringVal(7100);
        m_view.getClientIotIdValue().setText(clientIotId);
    }

    /**
     * Maps the server's connection state to label text and button enablement. Each case touches
     * only some controls, so earlier settings persist. For example, after CONNECTED then
     * DISCONNECTED, the delete-token button stays enabled. INTERRUPTED changes nothing. A null
     * state or an unlisted state ends in an exception that is only logged.
     */
    private void updateServerStatusValue() {
        try {
            PmIotIntegration.ConnectionState state = m_model.getBaseProxy().getTaltalorIotIntegrationConnectionState();
            RxLogWriter.LOG.debug("Updating Romexis Server IoT connection status to UI");

            switch (state) {
                case READY_FOR_CONNECTION:
                    m_view.getConnectButton().setDisable(false);
                    m_view.getResetConnectionAttemptButton().setVisible(false);
                    m_view.getServerStatusValue().setText(RxText.L_NOT_CONNECTED_TO_IOT);
                    break;
                case CONNECTING:
                    m_view.getResetConnectionAttemptButton().setDisable(false);
                    m_view.getResetConnectionAttemptButton().setVisible(true);
                    m_view.getServerStatusValue().setText(RxText.L_ANOTHER_AUTHORIZATION_RUNNING);
                    break;
                case CONNECTED:
                    m_view.getServerStatusValue().setText(RxText.L_CONNECTED_TO_IOT);
                    m_view.getDeletePmIotTokenButton().setDisable(false);
                    break;
                case UNDEFINED:
                    m_view.getServerStatusValue().setText(RxText.L_UNDEFINED_STATUS_FOR_IOT_CONNECTION);
                    break;
                case DISCONNECTED:
                    m_view.getServerStatusValue().setText(RxText.L_DISCONNECTED_FROM_IOT);
                    m_view.getConnectButton().setDisable(true);
                    break;
                case ERROR:
                    m_view.getServerStatusValue().setText(RxText.L_ERROR_CONNECTING_TO_IOT);
                    m_view.getConnectButton().setDisable(false);
                    break;
                case INTERRUPTED:
                    break;
                default:
                    throw new IllegalArgumentException("Invalid state: " + state);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Works in two phases. First, START_CONNECTION runs on the caller's thread and, on SUCCESS,
     * the verification link is shown. Second, only after that success, a background task sends
     * DEVICE_AUTHORIZATION and reports the result through its message.
     */
    public void connectToTaltalorIoT() {
        // Disable the Connect button until we know the result of the authorization
        m_view.getConnectButton().setDisable(true);
        m_view.getConnectionStatus().setVisible(true);
        // Add possibility to reset the connection attempt if stuck in "Connecting" status
        m_view.getResetConnectionAttemptButton().setVisible(true);
        m_view.getResetConnectionAttemptButton().setDisable(false);
        // Initialize response status
        PmIotIntegration.EventStatus authEventStatus = PmIotIntegration.EventStatus.UNDEFINED;

        // Start device authorization as the first event
        try {
            m_view.getServerStatusValue().setText(RxText.L_CONNECTING + "...");
            // Ask Romexis Server to start the connection
            m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.START_CONNECTION);
            // Check eventStatus
            authEventStatus = m_model.getBaseProxy().getTaltalorIotAuthEventStatus();

            String statusMessage;
            if (authEventStatus == PmIotIntegration.EventStatus.SUCCESS) {
                // We got the verification uri and user code. Show them in the UI.
                m_userCode = m_model.getBaseProxy().getTaltalorIotUserCode();
                // The user code is appended as a user_code query parameter. The hyperlink, the
                // browser click and the clipboard copy all use this full string.
                m_verificationUri = m_model.getBaseProxy().getTaltalorIotVerificationUri() + "?user_code=" + m_userCode;
                m_view.getConnectionstatusHyperlink().setText(m_verificationUri);
                m_view.getConnectionstatusHyperlink().setVisible(true);
                statusMessage = RxText.L_AUTHORIZE_FOR_IOT;
            } else {
                statusMessage = RxText.L_ERROR_AUTHORIZING_IOT + " " + m_model.getBaseProxy().getTaltalorIotIntegrationAuthEventString();
                m_view.getConnectionstatusHyperlink().setVisible(false);
            }
            // Update (verification uri and user code) or (error wording)
            m_view.getConnectionStatusText().setText(statusMessage);

        } catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

        // If verification uri and user code were obtained; start fetching access token and refresh token
        if (authEventStatus == PmIotIntegration.EventStatus.SUCCESS) {
            // Its message drives the status label through the binding below. On success it hides
            // the status area and the reset button, reports this client's location to the server,
            // and saves the connection as enabled via toggleTaltalorIotConnection(true).
            Task<Void> accessTokenQueryTask = new Task<Void>() {
                @Override public Void call() {
                    updateMessage(RxText.L_WAITING_FOR_USER_AUTHENTICATION);

                    try {
                        // Ask Romexis Server to query the tokens
                        m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.DEVICE_AUTHORIZATION);

                        // If previous query asking for access token was successful
                        if (m_model.getBaseProxy().getTaltalorIotAuthEventStatus() == PmIotIntegration.EventStatus.SUCCESS) {

                            updateMessage(RxText.L_CONNECTED_TO_IOT);
                            // Hide the connection status area
                            m_view.getConnectionStatus().setVisible(false);
                            // Hide Reset Connection button when authorization succeeds
                            m_view.getResetConnectionAttemptButton().setVisible(false);

                            // Check the Romexis Client device id's location in Taltalor IoT
                            String rxClientDeviceId = CLocalSettings.getStringVal(7100);
                            // With a null or empty local device id, the location report is skipped
                            // and only a log line is written; the connection is still saved as
                            // enabled.
                            if (rxClientDeviceId != null && !rxClientDeviceId.isEmpty()) {
                                RxLogWriter.LOG.info("Send client location info to Taltalor Iot");
                                m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.CHECK_LOCATION_INFO_FROM_TALTALOR_IOT,
                                        rxClientDeviceId, RxTools.getClientName());
                                String pmIotLocationInfo = m_model.getBaseProxy().getAssignedLocationFromTaltalorIoT(rxClientDeviceId);
                                RxLogWriter.LOG.info("Following location set for this client in Taltalor Iot: " + pmIotLocationInfo);
                            } else {
                                RxLogWriter.LOG.info("Romexis Client Taltalor IoT specific id is empty which is unexpected.");
                            }

                            // Save the connection as enabled
                            toggleTaltalorIotConnection(true);
                        } else {
                            // Unsuccessful token query
                            updateMessage(RxText.L_CONNECTION_ATTEMPT_FAILED + ". " + m_model.getBaseProxy().getTaltalorIotIntegrationAuthEventString());
                        }
                        // Releases the label so the status poller can update it again. If an
                        // exception is thrown earlier in the task, this line is skipped and the
                        // label stays bound until resetConnectionAttempt unbinds it.
                        m_view.getServerStatusValue().textProperty().unbind();

                    } catch (RemoteException e) {
                        RxLogWriter.LOG.catching(e);
                    } catch (Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }

                    return null;
                }
            };
            // Bind Server status value to task Message
            m_view.getServerStatusValue().textProperty().bind(accessTokenQueryTask.messageProperty());

            // Same as "new Thread(task).start()" but set daemon property to true
            m_tokenQueryThread = new Thread(accessTokenQueryTask);
            // A daemon thread, so a token query still waiting for the user does not keep the JVM
            // running.
            m_tokenQueryThread.setDaemon(true);
            m_tokenQueryThread.start();
        }
        else {
            // Hide Reset Connection button when authorization fails
            m_view.getResetConnectionAttemptButton().setVisible(false);
        }
    }

    /**
     * Opens the stored verification URI in the system browser. It does nothing before a successful
     * START_CONNECTION has set the URI. Browse or URI errors are only logged.
     */
    public void handleHyperlinkClick() {
        if (m_verificationUri != null && !m_verificationUri.isEmpty()) {
            try {
                Desktop.getDesktop().browse(new URI(m_verificationUri));
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            } catch (URISyntaxException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    /**
     * Puts the same full verification URI on the system clipboard, with no clipboard owner to
     * notify.
     */
    public void handleCopyToClipboardClick() {
        StringSelection selection = new StringSelection(m_verificationUri);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(selection, null);
    }

    /**
     * Does nothing but log when the saved setting 2501 already equals value. Otherwise it writes 1
     * or 0 to the server, stores the returned setting in the local cache, sends RESUME or DISABLE,
     * refreshes the status, and finally shows an alert. Any failure in that sequence switches the
     * alert to the error text, but steps already done stay done.
     */
    public void toggleTaltalorIotConnection(boolean value) {
        boolean statusSetting = RxSettings.getGN(2501, 0) > 0;
        String connectionStatus = value ? "Connected" : "Disconnected";
        if (statusSetting == value) {
            RxLogWriter.LOG.info("Romexis Server Taltalor Iot connection is already set to: " + connectionStatus);
        }
        else {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Romexis");
            alert.setHeaderText(null);
            // The alert owner is taken from the scene window, so the view's content must already
            // be in a scene.
            Window owner = m_view.getContent().getScene().getWindow();
            alert.initOwner(owner);

            // Change status in Romexis Server global settings
            RxLogWriter.LOG.info("Changing Romexis Server Taltalor IoT connection to: " + connectionStatus);
            GlobalSetting gs = new GlobalSetting();
            gs.setSKey(2501);
            gs.setIntValue(value ? 1 : 0);
            // Send the changes to Romexis Server and update RX Settings
            try {
                gs = m_model.getBaseProxy().replaceGlobalSettingValue(gs);
                RxSettings.replaceGlobalSetting(gs);

                // Resume or disable Taltalor IoT connection at server side
                if (value) {
                    m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.RESUME_CONNECTION);
                }
                else {
                    m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.DISABLE_CONNECTION);
                }
                this.updateServerStatusValue();

                alert.setContentText(RxText.L_ROMEXIS_SERVER_RESTART_NEEDED);
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
                // Change alert wording
                alert.setContentText(RxText.L_ERROR_WHILE_CHANGING_IOT_INTEGRATION_STATE);
            }

            alert.showAndWait();
        }
    }

    /**
     * Lets the user leave a stuck Connecting state. It re-enables Connect, clears the link area,
     * sends INTERRUPT_CONNECTION, and then unbinds the status label. If the interrupt call throws,
     * the unbind is skipped and the label stays bound.
     */
    public void resetConnectionAttempt() {
        try {
            m_view.getResetConnectionAttemptButton().setDisable(true);
            m_view.getConnectButton().setDisable(false);
            m_view.getConnectionStatusText().setText("");
            m_view.getConnectionstatusHyperlink().setText("");
            m_view.getConnectionstatusHyperlink().setVisible(false);
            m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.INTERRUPT_CONNECTION);
            m_view.getServerStatusValue().textProperty().unbind();
        } catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * A value of true means the default URI. CHANGE_URI is sent first, then the URI is saved to
     * 2503 and the flag to 2502. The in-memory flag changes only after both saves succeed. A new
     * Alert's content text is empty, so the check at the end turns any failure into the generic
     * error text.
     */
    public void handleTaltalorIotCustomUriButton(boolean value) {
        // Check what URI we now use. Default, 'https://api.insights.taltalor.com' or the custom URI?
        String newUri = value ?
                "https://api.insights.taltalor.com" :
                m_view.getRomexisServerPmIotCustomUriTextField().getText();

        // Alert to show result of URI save attempt
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Romexis");
        alert.setHeaderText(null);
        Window owner = m_view.getContent().getScene().getWindow();
        alert.initOwner(owner);

        // If CHANGE_URI itself fails, neither setting is saved and the alert reports an error.
        try {
            // Change URI at Taltalor IoT Integration
            m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.CHANGE_URI, newUri);
            RxLogWriter.LOG.info("Changing Romexis Server Taltalor IoT URI to: " + newUri);

            // Set "Taltalor IoT Custom URI"-GS
            GlobalSetting gsCustomUri = new GlobalSetting();
            gsCustomUri.setSKey(2503);
            gsCustomUri.setStringValue(newUri);
            // Set "Taltalor IoT Use Default URI"-GS
            GlobalSetting gsUseDefaultUri = new GlobalSetting();
            gsUseDefaultUri.setSKey(2502);
            // When the default is chosen, 2503 receives the default string as well, which setView
            // later reads as no custom URI.
            gsUseDefaultUri.setIntValue(value ? 1 : 0);

            // Send the changes to Romexis Server and update RX Settings
            try {
                gsCustomUri = m_model.getBaseProxy().replaceGlobalSettingValue(gsCustomUri);
                RxSettings.replaceGlobalSetting(gsCustomUri);

                gsUseDefaultUri = m_model.getBaseProxy().replaceGlobalSettingValue(gsUseDefaultUri);
                RxSettings.replaceGlobalSetting(gsUseDefaultUri);

                // Update value also here
                m_useTaltalorIotDefaultUri = value;
                this.updateServerStatusValue();
                alert.setContentText(RxText.L_TALTALOR_IOT_URI_SETTINGS_SAVED);
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
            }

        } catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        // Covers every failure path above, because only the full-success path sets the content
        // text.
        if (alert.getContentText().isEmpty()) {
            alert.setContentText(RxText.L_ERROR_SAVING_SETTINGS);
        }

        alert.showAndWait();
    }

    /**
     * Adds and removes the custom URI field and the Save button in the box at indexes 2 and 3.
     * Those indexes need at least two children before them, or add throws. Example: the saved
     * setting is custom and the user picks default. The field is removed, and because the flag
     * differs, Save is inserted at index 2 where the field was.
     */
    public void handleUriRadioButtonSelection(boolean value) {
        HBox hBox = m_view.getHboxPmIotCustomUri();
        TextField customUriTextField = m_view.getRomexisServerPmIotCustomUriTextField();
        Button saveButton = m_view.getRomexisServerPmIotCustomUriSaveButton();
        ToggleGroup toggleGroup = m_view.getRomexisServerPmIotCustomUriToggleGroup();
        RadioButton defaultUriOn = m_view.getRomexisServerPmIotDefaultUriOn();

        // If default URI is selected
        if (value) {
            // Hide the text field for inserting custom uri
            if (hBox.getChildren().contains(customUriTextField)) {
                hBox.getChildren().remove(customUriTextField);
            }
            // Show or hide the Save button depending on whether the selection changed from the saved one
            if (toggleGroup.getSelectedToggle() == defaultUriOn) {
                if (hBox.getChildren().contains(saveButton)) {
                    // Hide Save button if default option is selected as before
                    if (value == m_useTaltalorIotDefaultUri) {
                        hBox.getChildren().remove(saveButton);
                    }
                }
                else {
                    // Show Save button if the default option selection changed
                    if (value != m_useTaltalorIotDefaultUri) {
                        hBox.getChildren().add(2, saveButton);
                    }
                }
            }

        }
        // If custom URI is selected
        else {
            // Show text field and Save button if not already showing
            if (!hBox.getChildren().contains(customUriTextField)) {
                hBox.getChildren().add(2, customUriTextField);
            }
            if (!hBox.getChildren().contains(saveButton)) {
                hBox.getChildren().add(3, saveButton);
            }
        }
    }

    /**
     * Asks the server to refresh this client's location from the IoT service, then reads it back.
     * Only a non-empty result replaces the label, so a previous location stays shown when nothing
     * comes back.
     */
    public void updateClientLocationValue() {
        try {
            // Get client specific Taltalor Iot Device Id
            String clientId = CLocalSettings.getStringVal(7100);
            // Fetch location information from Taltalor Iot via Romexis Server
            m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.CHECK_LOCATION_INFO_FROM_TALTALOR_IOT, clientId);
            // Get the location information and show it in UI
            String location = m_model.getBaseProxy().getAssignedLocationFromTaltalorIoT(clientId);
            if (location != null && !location.isEmpty()) {
                m_view.getClientLocationValue().setText(location);
            } else {
                // Print debug level message only when app is connected to Taltalor IoT
                if (RxSettings.getGN(2501, 0) == 1) {
                    RxLogWriter.LOG.debug("No location info for client " + clientId);
                }
            }
        } catch (RemoteException e) {
            RxLogWriter.LOG.catching(e);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Disables the delete button first so it cannot be clicked again during the call. On SUCCESS
     * it stays disabled and the location shows as unknown; on another status it is re-enabled. On
     * an exception, the button stays disabled and the alert shows with empty text.
     */
    public void deletePmIotToken() {
        // Disable 'Delete Taltalor Iot Client Token' button when clicked
        m_view.getDeletePmIotTokenButton().setDisable(true);
        // Alert to show result of token deletion
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Romexis");
        alert.setHeaderText(null);
        Window owner = m_view.getContent().getScene().getWindow();
        alert.initOwner(owner);

        try {
            RxLogWriter.LOG.info("Delete token");
            m_model.getBaseProxy().handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent.DELETE_TOKEN);
            if (m_model.getBaseProxy().getTaltalorIotAuthEventStatus() == PmIotIntegration.EventStatus.SUCCESS) {
                m_view.getDeletePmIotTokenButton().setDisable(true);
                m_view.getClientLocationValue().setText(ResAdmin.L_UNKNOWN);
                RxLogWriter.LOG.info("Token delete successful");
                alert.setContentText(RxText.L_TOKEN_DELETED);
            }
            else {
                m_view.getDeletePmIotTokenButton().setDisable(false);
                RxLogWriter.LOG.info("Unable to delete token");
                alert.setContentText(RxText.L_TOKEN_DELETION_FAILED);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        alert.showAndWait();
    }

    public TaltalorIotSettings getModel() {
        return m_model;
    }

    /**
     * Replaces the reference only. The polling tasks and handlers use the new model on their next
     * call.
     */
    public void setModel(TaltalorIotSettings model) {
        m_model = model;
    }

    public TaltalorIotSettingsView getView() {
        return m_view;
    }

    /**
     * Unlike the no-argument setView, this overload only swaps the reference. It does not register
     * this controller with the new view or fill it from settings.
     */
    public void setView(TaltalorIotSettingsView view) {
        m_view = view;
    }

    /**
     * Pauses both pollers without stopping their schedulers. The ticks still fire and return at
     * once until idle is cleared.
     */
    public void setIdle(boolean idle) {
        m_idle.set(idle);
    }
}
