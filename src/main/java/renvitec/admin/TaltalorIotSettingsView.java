/*
 * Builds the JavaFX page for the Taltalor IoT connection settings: a status line, connect and
 * reset buttons, a clickable connection-status link, and a collapsed advanced section with
 * location and ID fields, two radio groups, a URI field and a token-delete button. Every user
 * action is forwarded to a TaltalorIotSettingsController, and the controller reads and updates the
 * controls through the getters, so the view keeps no settings state of its own. The constructor
 * builds all nodes at once, but the handlers dereference the controller field, so setController
 * must run before the page can be interacted with.
 */
package renvitec.admin;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.admin.ResAdmin;
import belsatec.tools.UsageTrackingTools;

import vallanix.res.ResResource;

import ralradex.res.RxText;

public class TaltalorIotSettingsView {


    
    private VBox content;
    private Label pageTitle;
    private GridPane basicSettingsGridPane;
    private TextFlow serverStatus;
    private Text serverStatusText;
    private Text serverStatusValue;
    private Button connectButton;
    private TextFlow connectionStatus;
    private Text connectionStatusText;
    private Hyperlink connectionstatusHyperlink;

    private Accordion advancedSettings;
    private GridPane advancedSettingsGridPane;
    private Label romexisServerPmIotConnectionLabel;
    private ToggleGroup romexisServerPmIotConnectionToggleGroup;
    private RadioButton romexisServerPmIotConnectionOn;
    private RadioButton romexisServerPmIotConnectionOff;
    /**
     * Set only through setController after construction; every event handler below reads this
     * field when it fires, not when it is created.
     */
    private TaltalorIotSettingsController controller;
    private Button resetConnectionButton;

    
    private HBox hboxPmIotCustomUri;
    private Label romexisServerPmIotDefaultUriLabel;
    private ToggleGroup romexisServerPmIotDefaultUriToggleGroup;
    private RadioButton romexisServerPmIotDefaultUriOn;
    private RadioButton romexisServerPmIotDefaultUriOff;
    private TextField romexisServerPmIotCustomUriTextField;
    private Button romexisServerPmIotCustomUriControlButton;

    private TextFlow clientLocation;
    private Text clientLocationText;
    private SelectableText clientLocationValue;
    private TextFlow clientIotId;
    private Text clientIotIdText;
    private SelectableText clientIotIdValue;
    private Text deletePmIotTokenText;
    private Button deletePmIotTokenButton;
    
    
    /**
     * Builds the whole node tree up front so every getter returns a non-null control before a
     * controller is attached.
     */
    public TaltalorIotSettingsView() {
        createContentNode();
    }
    
    /**
     * Creates every control, stores it in its field and returns the root box; calling it again
     * replaces all fields with a fresh tree, so the getters then return controls of the new tree.
     */
    public Node createContentNode() {
        content = new VBox();
        content.setSpacing(10.0);
        
        pageTitle = new Label(RxText.L_CONNECT_TO_TALTALOR_IOT);
        pageTitle.setId("hero-label");
        content.getChildren().add(pageTitle);
        
        basicSettingsGridPane = new GridPane();
        basicSettingsGridPane.setVgap(5.0);
        basicSettingsGridPane.setHgap(5.0);
        
        serverStatus = new TextFlow();
        serverStatusText = new Text(ResBase.L_STATUS + ": ");
        // Shows the unknown placeholder until the controller writes a real value through
        // getServerStatusValue.
        serverStatusValue = new Text(ResAdmin.L_UNKNOWN);
        serverStatus.getChildren().addAll(serverStatusText, serverStatusValue);
        GridPane.setColumnSpan(serverStatus, 2);
        
        connectButton = new Button(RxText.L_CONNECT_TO_TALTALOR_IOT);
        connectButton.setMinWidth(100.0);
        // Starts disabled; it only becomes usable when code holding getConnectButton enables it.
        connectButton.setDisable(true);
        connectButton.setOnAction(event -> controller.connectToTaltalorIoT());
        UsageTrackingTools.register(connectButton, "RxText.L_CONNECT_TO_TALTALOR_IOT", "ConnectToTaltalorIot");
        
        resetConnectionButton = new Button(RxText.L_RESET_CONNECTION_ATTEMPT);
        resetConnectionButton.setMinWidth(100.0);
        resetConnectionButton.setDisable(true);
        // Hidden and disabled at first, yet still managed by the grid, so it keeps its cell at
        // column 1, row 1 below.
        resetConnectionButton.setVisible(false);
        resetConnectionButton.setOnAction(event -> controller.resetConnectionAttempt());
        UsageTrackingTools.register(connectButton, "RxText.L_CONNECT_TO_TALTALOR_IOT", "ConnectToTaltalorIot");

        connectionStatus = new TextFlow();
        connectionStatusText = new Text();
        connectionstatusHyperlink = new Hyperlink();
        // An event filter runs before the hyperlink's own click handling, so the secondary-button
        // branch can consume the event and stop it there. A primary click goes to the controller;
        // a secondary click opens a one-item copy menu at the pointer's screen position. Other
        // mouse buttons do nothing.
        connectionstatusHyperlink.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {

            // The menu is built anew on every click, so each right-click shows its own fresh
            // instance.
            ContextMenu contextMenu = new ContextMenu();
            MenuItem copyMenuItem = new MenuItem(ResResource.L_COPY_TO_CLIPBOARD);
            copyMenuItem.setOnAction(action -> controller.handleCopyToClipboardClick()
            );
            contextMenu.getItems().add(copyMenuItem);
            if (event.getButton() == MouseButton.PRIMARY) {
                controller.handleHyperlinkClick();
            } else if (event.getButton() == MouseButton.SECONDARY) {
                contextMenu.show(connectionstatusHyperlink, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });
        


        connectionStatus.getChildren().addAll(connectionStatusText, connectionstatusHyperlink);

        // Grid layout: row 0 is the status line across both columns, row 1 holds connect in column
        // 0 and reset in column 1, and row 2 is the connection status across both columns.
        basicSettingsGridPane.add(serverStatus, 0,0, 2, 1);
        basicSettingsGridPane.add(connectButton, 0, 1);
        basicSettingsGridPane.add(resetConnectionButton, 1, 1);
        basicSettingsGridPane.add(connectionStatus, 0, 2, 2, 1);
        content.getChildren().add(basicSettingsGridPane);

        advancedSettingsGridPane = new GridPane();
        advancedSettingsGridPane.setVgap(5.0);
        advancedSettingsGridPane.setHgap(5.0);
        
        
        clientLocationText = new Text(RxText.L_CLIENT_ASSIGNED_TO_LOCATION + ": ");
        clientLocationValue = new SelectableText(ResAdmin.L_UNKNOWN);
        clientLocationValue.getStyleClass().add("no-border-text-field");
        // Overrides the 20-column default that SelectableText sets in its constructor.
        clientLocationValue.setPrefColumnCount(40);
        clientLocation = new TextFlow();
        clientLocation.setPadding(new Insets(0,0,0,0));
        clientLocation.getChildren().addAll(clientLocationText, clientLocationValue);
        advancedSettingsGridPane.add(clientLocation, 0, 0);

        clientIotIdText = new Text(RxText.L_ROMEXIS_CLIENT_IOT_ID + ": ");
        clientIotIdValue = new SelectableText(ResAdmin.L_UNKNOWN);
        clientIotIdValue.getStyleClass().add("no-border-text-field");
        clientIotIdValue.setPrefColumnCount(22);
        clientIotId = new TextFlow();
        // Bottom padding of 20 separates the read-only info rows from the radio-button settings
        // below.
        clientIotId.setPadding(new Insets(0,0,20,0));
        clientIotId.getChildren().addAll(clientIotIdText, clientIotIdValue);
        advancedSettingsGridPane.add(clientIotId, 0, 1);

        romexisServerPmIotConnectionLabel = new Label(RxText.L_ROMEXIS_SERVER_IOT_CONNECTION);
        advancedSettingsGridPane.add(romexisServerPmIotConnectionLabel, 0, 2);

        romexisServerPmIotConnectionToggleGroup = new ToggleGroup();
        
        // The listener is attached before the radio buttons exist, which works because it compares
        // against the fields only when a selection change fires, and no change can fire until the
        // buttons join the group. Any selection change calls toggleTaltalorIotConnection,
        // including one made in code through the group or the button getters, not only user
        // clicks.
        romexisServerPmIotConnectionToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                
                // The opposite button is disabled only for the synchronous controller call; both
                // are re-enabled right after it returns. A null new value, as when the selection
                // is cleared, skips both branches and only re-enables.
                if (newValue == romexisServerPmIotConnectionOn) {
                    romexisServerPmIotConnectionOff.setDisable(true);
                    controller.toggleTaltalorIotConnection(true);
                } else if (newValue == romexisServerPmIotConnectionOff) {
                    romexisServerPmIotConnectionOn.setDisable(true);
                    controller.toggleTaltalorIotConnection(false);
                }
                romexisServerPmIotConnectionOn.setDisable(false);
                romexisServerPmIotConnectionOff.setDisable(false);
            }
        });
        romexisServerPmIotConnectionOn = new RadioButton(ResAdmin.L_ENABLED);
        romexisServerPmIotConnectionOff = new RadioButton(AdmText.L_DISABLED);
        romexisServerPmIotConnectionOn.setToggleGroup(romexisServerPmIotConnectionToggleGroup);
        romexisServerPmIotConnectionOff.setToggleGroup(romexisServerPmIotConnectionToggleGroup);
        HBox hboxPmIotConnection = new HBox(10.0);
        hboxPmIotConnection.getChildren().addAll(romexisServerPmIotConnectionOn, romexisServerPmIotConnectionOff);
        advancedSettingsGridPane.add(hboxPmIotConnection, 0, 3);
        
        romexisServerPmIotDefaultUriLabel = new Label(RxText.L_USE_DEFAULT_URI);
        advancedSettingsGridPane.add(romexisServerPmIotDefaultUriLabel, 0, 4);

        hboxPmIotCustomUri = new HBox(10.0);
        hboxPmIotCustomUri.setAlignment(Pos.BASELINE_LEFT);
        
        romexisServerPmIotDefaultUriToggleGroup = new ToggleGroup();
        romexisServerPmIotDefaultUriOn = new RadioButton(RxText.L_YES);
        // Mouse-click handlers, unlike the toggle-group listener above, fire only on user clicks,
        // so selecting these buttons in code does not notify the controller; a click on the
        // already-selected button still calls it again.
        romexisServerPmIotDefaultUriOn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
               controller.handleUriRadioButtonSelection(true);
            }
        });
        romexisServerPmIotDefaultUriOff = new RadioButton(RxText.L_NO);
        romexisServerPmIotDefaultUriOff.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
               controller.handleUriRadioButtonSelection(false);
            }
        });
        romexisServerPmIotDefaultUriOn.setToggleGroup(romexisServerPmIotDefaultUriToggleGroup);
        romexisServerPmIotDefaultUriOff.setToggleGroup(romexisServerPmIotDefaultUriToggleGroup);
  
        // The resource string is set as real editable text, not as prompt text, so it stays in the
        // field until replaced.
        romexisServerPmIotCustomUriTextField = new TextField(RxText.L_ENTER_CUSTOM_URI);
        romexisServerPmIotCustomUriTextField.setPrefWidth(450);
               romexisServerPmIotCustomUriControlButton = new Button(RxText.L_SAVE);
        // The button is disabled only while handleTaltalorIotCustomUriButton runs on the UI
        // thread; the argument is true only when the default-URI Yes button is selected, and false
        // when No or nothing is selected.
        romexisServerPmIotCustomUriControlButton.setOnAction(event -> {
              romexisServerPmIotCustomUriControlButton.setDisable(true);
                controller.handleTaltalorIotCustomUriButton(romexisServerPmIotDefaultUriToggleGroup.getSelectedToggle() == romexisServerPmIotDefaultUriOn);
                romexisServerPmIotCustomUriControlButton.setDisable(false);
            });
        
        // Only the two radio buttons are placed in this row; the URI field and save button are not
        // added to any container here and are reachable through their getters and
        // getHboxPmIotCustomUri.
        hboxPmIotCustomUri.getChildren().addAll(romexisServerPmIotDefaultUriOn, romexisServerPmIotDefaultUriOff );
        advancedSettingsGridPane.add(hboxPmIotCustomUri, 0, 5);
        
        deletePmIotTokenText = new Text(RxText.L_TXT_DELETE_PM_IOT_TOKEN);
        advancedSettingsGridPane.add(deletePmIotTokenText, 0, 6);
        deletePmIotTokenButton = new Button(RxText.L_BTN_DELETE_PM_IOT_TOKEN);
        // Disabled at first, like the connect button, until enabled through its getter.
        deletePmIotTokenButton.setDisable(true);
        deletePmIotTokenButton.setOnAction(event -> {
            controller.deletePmIotToken();
        });
        advancedSettingsGridPane.add(deletePmIotTokenButton, 0, 7);
        
        advancedSettings = new Accordion();
        TitledPane advancedSettingsPane = new TitledPane(RxText.L_ADVANCED_SETTINGS, advancedSettingsGridPane);
        // The advanced section starts collapsed, and the titled pane itself is what is added to
        // the page's root box.
        advancedSettingsPane.setExpanded(false);
        advancedSettings.getPanes().addAll(advancedSettingsPane);
        
        content.getChildren().add(advancedSettingsPane);
        
        return content;

    }

    /**
     * A TextField made read-only so its value can be selected and copied, which a plain Text node
     * does not allow; 20 columns is only the default, widened per use above.
     */
    class SelectableText extends TextField {

        SelectableText(final String text) {
            super(text);
            this.setEditable(false);
            this.setPrefColumnCount(20);
        }
    }

    public Hyperlink getConnectionstatusHyperlink() {
        return connectionstatusHyperlink;
    }

    public Text getConnectionStatusText() {
        return connectionStatusText;
    }

    public void setController(TaltalorIotSettingsController controller) {
        this.controller = controller;
    }

    public Button getConnectButton() {
        return connectButton;
    }

    public Button getResetConnectionAttemptButton() {
        return resetConnectionButton;
    }

    public Text getServerStatusValue() {
        return serverStatusValue;
    }

    public TextFlow getConnectionStatus() {
        return connectionStatus;
    }

    public ToggleGroup getRomexisServerPmIotConnectionToggleGroup() {
        return romexisServerPmIotConnectionToggleGroup;
    }

    public RadioButton getRomexisServerPmIotConnectionOn() {
        return romexisServerPmIotConnectionOn;
    }

    public RadioButton getRomexisServerPmIotConnectionOff() {
        return romexisServerPmIotConnectionOff;
    }

    public TextField getRomexisServerPmIotCustomUriTextField() {
        return romexisServerPmIotCustomUriTextField;
    }

    public Button getRomexisServerPmIotCustomUriSaveButton() {
        return romexisServerPmIotCustomUriControlButton;
    }

    /**
     * Replaces only the field reference; the save handler reads this field when clicked, so
     * afterwards it disables and re-enables the replacement button.
     */
    public void setRomexisServerPmIotCustomUriSaveButton(Button romexisServerPmIotCustomUriSaveButton) {
        this.romexisServerPmIotCustomUriControlButton = romexisServerPmIotCustomUriSaveButton;
    }

    /**
     * Despite its name, returns the default-URI Yes/No group.
     */
    public ToggleGroup getRomexisServerPmIotCustomUriToggleGroup() {
        return romexisServerPmIotDefaultUriToggleGroup;
    }

    public RadioButton getRomexisServerPmIotDefaultUriOn() {
        return romexisServerPmIotDefaultUriOn;
    }

    public RadioButton getRomexisServerPmIotDefaultUriOff() {
        return romexisServerPmIotDefaultUriOff;
    }

    /**
     * Exposes the row holding the Yes/No buttons so other code can change what it contains.
     */
    public HBox getHboxPmIotCustomUri() {
        return this.hboxPmIotCustomUri;
    }

    public VBox getContent() {
        return content;
    }

    public SelectableText getClientLocationValue() {
        return clientLocationValue;
    }

        public SelectableText getClientIotIdValue() {
        return clientIotIdValue;
    }

    public Button getDeletePmIotTokenButton() {
        return deletePmIotTokenButton;
    }



}
