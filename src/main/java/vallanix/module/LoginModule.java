package vallanix.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import javax.security.auth.kerberos.KerberosTicket;
import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.admin.ResAdmin;
import belsatec.res.app.ResApp;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FxDialog;

import vallanix.res.ResResource;
import vallanix.tools.ChangePasswordDlgFx;
import vallanix.tools.LoginUtils;
import vallanix.tools.SwipeCardSettings;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.LDAPQuery;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.types.ChangePasswordException;
import solmetra.types.IncorrectUserException;
import solmetra.melmetra.Device;
import solmetra.melmetra.User;

/**
 * Module for user login operation.
 * 
 *
 */
public class LoginModule implements IRxModule 
{
	
	private IResourceProxy		m_ResourceProxy;
	private Vector<String> 	m_ComboBoxItems = new Vector<>();

	// These are read from settings when LoginModule is constructed
	private final boolean 	m_bADLogonRequired;
	private final boolean 	m_bADSSLRequired;
	private final boolean 	m_bPwdRequired;
	private final boolean   m_bSwipeRequired;
	private final boolean   m_bUseADNestedGroups;
	
	private IRxApplication 	m_App;
	private VBox 			module_content_v;		//base VBox
	private Label 			m_CurrentUserText;
	private PasswordField 	m_PasswordField;		//Password
	private Text 			m_SwipeError; 			
	private TextField 		m_UserNameField;		//UserName
	private Button 			m_OkButton;
	private ComboBox<String> m_DomainsCombo;
	private HBox  			m_SwipeErrorBox;
	private Button			m_LogoutButton;
	
	private Button 			m_ChangePwdButton;

	// Popup for changing password.
	private FxDialog 		m_changePwdPopup;


	// Temporary storage for fields only.
	private String 			m_UserName;
	private String 			m_Password;
	private SwipeCardSettings 	m_SwipeCardSettings;
	
	private int m_RowPos[] 	= {0};
	private boolean 		m_IsSwipe;
	private boolean 		m_TimerOn = false;
	private java.util.Timer m_Timer;


	/**
	 * Constructor
	 */
	public LoginModule() 
	{
		/*
		 * Read the settings valid at the moment when LoginModule is constructed.
		 * 
		 * NOTE: causes an app restart to have effect.
		 */
		m_bADLogonRequired 		= RxSettings.getGN(21, 0) > 0;
		m_bADSSLRequired   		= RxSettings.getGN(24, 0) > 0;
		m_bPwdRequired 			= RxSettings.getGN(1, 0) == 0;
		m_bSwipeRequired        = RxSettings.getGN(11, 0) > 0;
		m_bUseADNestedGroups    = RxSettings.getGN(25, 0) > 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#initModule(belsatec.imodule.IRxApplication)
	 */
	@Override 
	public void initModule(IRxApplication app) throws Exception 
	{
		m_App = app;
		m_ResourceProxy = app.getResourceProxy();
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#loadServices()
	 */
	@Override 
	public void loadServices() 
	{
		// NOP
	}



	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#exitModule()
	 */
	@Override 
	public void exitModule() 
	{
		// NOP
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getName()
	 */
	@Override 
	public String getName() 
	{
		return "Login";
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getHelpCode()
	 */
	@Override 
	public int getHelpCode() 
	{
		return 800;
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#setSelected()
	 */
	@Override 
	public void setSelected() 
	{
		setInitialFocus();
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getMainPanel()
	 */
	@Override 
	public JComponent getMainPanel() 
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#getAdminModule()
	 */
	@Override 
	public IAdminModule getAdminModule() 
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#hasAdminModule()
	 */
	@Override 
	public boolean hasAdminModule() 
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#canClose()
	 */
	@Override 
	public boolean canClose() 
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#setPatient(solmetra.types.CPatient)
	 */
	@Override 
	public void setPatient(CPatient selectedPatient) 
	{
		//NOP
	}

	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#setUser(solmetra.types.CUser)
	 */
	@Override 
	public void setUser(CUser selectedUser) 
	{
		if (Platform.isFxApplicationThread()) {
			setCurrentUserTextAndLogoutButtonState();
		} else {
			Platform.runLater(() -> setCurrentUserTextAndLogoutButtonState());
		}
	}

	
	/**
	 * set text field transparency
	 * 
	 * @param transparent
	 */
	private void setUserNameTransparent(boolean transparent) 
	{
		if (m_UserNameField != null) {
			m_UserNameField.getStyleClass().clear();
			m_UserNameField.getStyleClass().add(transparent ?  "text-input-transparent" : "text-input");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see belsatec.imodule.IRxModule#needsPatient()
	 */
	@Override 
	public boolean needsPatient() 
	{
		return false;
	}
	
	/**
	 * set Initial Focus 
	 * focus in user name; if login is without password <b>clearUserName()</b>,
	 * else <b>clearPassword()</b>
	 */
	public void setInitialFocus() 
	{
		Platform.runLater(() -> {
			m_UserNameField.requestFocus();
			if (m_bPwdRequired == false)
				clearUserName();
			else
				clearPassword();
		});
	}
	
	/**
	 * Requests focus for password.
	 * Called indirectly from m_UserNameField (ActionEvent)
	 */
	private void onUserNameFieldAction() 
	{

		// append pos to x	
		int i = m_RowPos.length;
		int tpos[] = new int[i + 1];
		int j;

		for (j = 0; j < i; j++) {
			tpos[j] = m_RowPos[j];
		}
		tpos[j] = m_UserNameField.getText().length();
		m_RowPos = tpos;

		if (!LoginUtils.isSwipeUserName(m_UserNameField.getText())) {
			// keyboard input, not swipe card
			m_IsSwipe = false;
			m_SwipeErrorBox.getChildren().remove(m_SwipeError);
			if (m_bPwdRequired == true) {
				m_PasswordField.requestFocus();
			} else {
				// Password is not used
				onOK();
			}
		} else {
			// swipe card
			m_IsSwipe = true;
			if (m_TimerOn == true) {
				m_Timer.cancel();
				m_TimerOn = false;
			}
			if (m_TimerOn == false) {
				m_TimerOn = true;
				// start timer
				@SuppressWarnings("serial")
				TimerTask switchFocus = new TimerTask() { 
					public void run() {
						Platform.runLater(() -> {
							m_Timer.cancel();
							String tName = m_SwipeCardSettings.extractUserName(m_UserNameField.getText(), m_RowPos);
							if (m_SwipeCardSettings.isUserNameTooShort(tName)) {
								clearUserName();
								m_TimerOn = false;
								m_SwipeErrorBox.getChildren().add(m_SwipeError);
							} else {
								// Remove swipe error
								m_SwipeErrorBox.getChildren().remove(m_SwipeError);
								if (m_bPwdRequired == true) {
									String tPassword = m_SwipeCardSettings.extractPassword(m_UserNameField.getText(), m_RowPos);
									if (m_SwipeCardSettings.isPasswordTooShort(tPassword) == true) {
										m_PasswordField.requestFocus();
									} else {
										m_PasswordField.setText(tPassword);
										onOK();
									}
								} else {
									// Password is not used
									onOK();
								}
							}
						});
					}
				}; 
				m_Timer = new java.util.Timer(); 
				m_Timer.schedule(switchFocus, 500); 
			}
		}
	}

	/**
	 * Makes the text transparent on swipe card input and rejects
	 * keyboard input when a swipe card is required.
	 */
	private void onUserNameTextChanged()
	{
		if (m_IsSwipe == false) {
			if (LoginUtils.isSwipeUserName(m_UserNameField.getText()) == true) {
				m_IsSwipe = true;
				setUserNameTransparent(true);
			}
		}
		if (m_UserNameField.getText().length() > 0 && m_bSwipeRequired == true) {
			if (m_IsSwipe == false) {
				FxTools.showFxAlertDialog(m_App.getPrimaryStage(), 
						"Swipe Card Input Required", "To authorize you must use a valid swipe card.", Alert.AlertType.ERROR, false);
				Platform.runLater(() -> m_UserNameField.setText(""));
			}
		}
	}

	
	

	
	
	/**
	 * Login by entering password.
	 * Called indirectly from m_PasswordField (ActionEvent)
	 */
	private void onPasswordFieldAction() 
	{
		onOK();
	}

	
	
	
	/**
	 * Called indirectly from m_LogoutButton (ActionEvent)
	 */
	private void onLogout()
	{
		m_App.logout();
		setCurrentUserTextAndLogoutButtonState();
	}
		
	/**
	 * Login by clicking OK button
	 * Called indirectly from m_OkButton (ActionEvent)
	 */
	private void onOK() 
	{
	
		m_UserName = LoginUtils.getADSafeUsername(m_UserNameField.getText());
		m_Password = new String(m_PasswordField.getText());
		
		if (LoginUtils.isSwipeUserName(m_UserName)) {
			m_UserName = m_SwipeCardSettings.extractUserName(m_UserName, m_RowPos);
		}
		User user = getUser();
		CUser savedUser = null;
		try {
			Device ws = m_App.getClientWorkstation();
			boolean bApproval = false;
			savedUser = LoginUtils.login(m_ResourceProxy, ws, m_bPwdRequired, user, m_bADLogonRequired, bApproval, m_bADSSLRequired, m_bUseADNestedGroups);
		}
		catch (Exception ex) {
			if (ex.getClass() == IncorrectUserException.class) {
				// swipe card
				if (m_IsSwipe == true) {
					clearUserName();
				}
				clearPassword();
			} else {
				RxLogWriter.LOG.error(ex);
			}

			Dialog<Boolean> errorDialog = FxTools.createFxAlertDialog(m_App.getPrimaryStage(), ResResource.T_ERR_LOGIN, 
					ex.getMessage(), Alert.AlertType.ERROR, false);
			errorDialog.showAndWait();
			
			//if password must be changed, then show change password dialog
			if(ex.getClass() == ChangePasswordException.class) {
				showChangePasswordPopup();
			}
			
			return;
		}
		// call login done on main app.
		m_App.loginDone(savedUser);
		setCurrentUserTextAndLogoutButtonState();
		clearPassword();
		clearUserName();
	}

	
	
	//	Swing login / module
		
	/**
	 * Creates the module's UI components.
	 * 
	 * This is for Swing module so this is not used.
	 */
	@Override 
	public void createUI() 
	{
		// NOP
	}

	/**
	 * Does the actual creation of the panel.
	 * 
	 * This is for Swing module so this is not used.
	 */
	@Override 
	public boolean createUIDone() 
	{
		return false;
	}	
	
	
	/**
	 * Creates the JavaFX UI components.
	 */
	@Override
	public Node createFxUI() 
	{

		//init settings
		m_IsSwipe = false;
		m_SwipeCardSettings	= new SwipeCardSettings();
		
		//Main panel is a VBox
		VBox vbox = new VBox();
		
		/*
		 * Login label acts a heading
		 */
		Label loginLabel = new Label(ResResource.L_LOGIN);
		loginLabel.setId("hero-label");
		
		
		vbox.getChildren().add(loginLabel);

		//Get correct help text for the situation...
		String helpString = ResResource.L_LOGIN_HELP;
		
		if(m_bSwipeRequired) {
			helpString = ResResource.L_LOGIN_HELP_SWIPE;
		}
		else {
			if (m_bPwdRequired) {
				helpString = ResResource.L_LOGIN_HELP;
			} else {
				helpString = ResResource.L_LOGIN_HELP_NOPW;
			}
		}
		
		
		Text helpText = new Text(helpString);
		helpText.getStyleClass().add("login-help-text");
		vbox.getChildren().add(helpText);

		/*
		 * Create the currently logged in row
		 */
		Text logoutText = getStyledInputLabel(ResResource.L_CURRENTLY_LOGGED_IN + ":");
		
		m_CurrentUserText = new Label();
		m_CurrentUserText.setMaxWidth(120);
		m_CurrentUserText.setPadding(new Insets(0,0,0,8));
		
		m_LogoutButton = new Button(ResApp.T_LOGOUT);
		m_LogoutButton.getStyleClass().add("normal-button");
		m_LogoutButton.setOnAction(event -> {
			onLogout();
		});
		UsageTrackingTools.register(m_LogoutButton, "ResApp.T_LOGOUT");

		//initial state
		setCurrentUserTextAndLogoutButtonState();

		HBox currentUserHb = new HBox(8);
		currentUserHb.getChildren().addAll(m_CurrentUserText, FxTools.addHSpring(), m_LogoutButton);
		currentUserHb.setAlignment(Pos.CENTER);

		/*
		 * Create swipe error text (initially invisible)
		 */
		m_SwipeError = new Text(StrTools.stripTags(ResResource.T_ERR_SWIPE).trim());

		m_SwipeError.setFont(FxTools.getFont(14, FontWeight.NORMAL));
		m_SwipeError.setFill(FxTools.getColor(LAFConstants.ALERT_RED));
		m_SwipeErrorBox = new HBox();
		m_SwipeErrorBox.setAlignment(Pos.BASELINE_CENTER);

		/* 
		 * Username row 
		 */
		Text usernameLabel = getStyledInputLabel(ResResource.L_USERNAME + ":");
		
		m_UserNameField = new TextField();
		m_UserNameField.getStyleClass().add("text-input"); 
		m_UserNameField.setPrefWidth(264);
		m_UserNameField.setMaxWidth(Double.MAX_VALUE);
		m_UserNameField.setOnAction(event -> {
			onUserNameFieldAction();
		});
		m_UserNameField.textProperty().addListener( (observable, oldValue, newValue) -> {
			onUserNameTextChanged();
		});
		UsageTrackingTools.setOnlyIdForRobot(m_UserNameField, "LoginModule_USERNAME_input");

		/*
		 * Password row
		 */
		Text passwordLabel = getStyledInputLabel(ResResource.L_PASSWORD + ":");

		m_PasswordField = new PasswordField();
		m_PasswordField.getStyleClass().add("text-input");
		m_PasswordField.setPrefWidth(264);
		m_PasswordField.setMaxWidth(Double.MAX_VALUE);
		m_PasswordField.setOnAction(event -> {
			onPasswordFieldAction();
		});
		
		UsageTrackingTools.setOnlyIdForRobot(m_PasswordField, "LoginModule_PASSWORD_input");

		/*
		 * "OK" button row, aligned right
		 */
		m_OkButton = new Button(ResResource.L_LOGIN_ACTION);
		m_OkButton.getStyleClass().add("cta-button");
		m_OkButton.setPrefWidth(128);
		m_OkButton.setOnAction(event -> {
			onOK();
		});
		UsageTrackingTools.register(m_OkButton, "ResResource.L_LOGIN_ACTION");

		StackPane hbOkBtn = new StackPane();
		hbOkBtn.setPadding(new Insets(8, 0, 0, 0));
		hbOkBtn.setAlignment(Pos.BOTTOM_RIGHT);
		hbOkBtn.getChildren().add(m_OkButton);
		
		/*
		 * Change password button
		 */
		m_ChangePwdButton = new Button(RxText.L_CHANGE_PWD);
		m_ChangePwdButton.getStyleClass().add("normal-button");
		m_ChangePwdButton.setPrefWidth(128);
		
		m_ChangePwdButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				showChangePasswordPopup();
			}
		});
		UsageTrackingTools.register(m_ChangePwdButton, "RxText.L_CHANGE_PWD");

		HBox hbChangePwdBtn = new HBox(8);
		hbChangePwdBtn.setPadding(new Insets(8, 0, 0, 0));
		hbChangePwdBtn.setAlignment(Pos.BOTTOM_LEFT);
		hbChangePwdBtn.getChildren().add(m_ChangePwdButton);
		
		

		/*
		 * GridPane for all inputs
		 */
		GridPane inputGrid = new GridPane();
		HBox.setHgrow(inputGrid, Priority.ALWAYS);
		inputGrid.setPadding(new Insets(16, 0, 8, 12));
		inputGrid.setHgap(16);
		inputGrid.setVgap(8);

		// "Currently logged in" row.
		int row = 0;
		inputGrid.add(logoutText, 0, row);
		GridPane.setValignment(logoutText, VPos.CENTER);
		inputGrid.add(currentUserHb, 1, row);
		GridPane.setValignment(currentUserHb, VPos.CENTER);
		
		row++;
		
		/*
		 * Swipe error row, this only appears when an error is triggered...
		 */
		inputGrid.add(m_SwipeErrorBox, 0, row, 2, 1);
		row++;
		
		
		/*
		 * Username row
		 */
		inputGrid.add(usernameLabel, 0, row);
		inputGrid.add(m_UserNameField, 1, row);
		row++;

		if (m_bPwdRequired == true) {
			
			/*
			 * Password row, only if needed
			 */
			inputGrid.add(passwordLabel, 0, row);
			inputGrid.add(m_PasswordField, 1, row);
			row++;
			
			if (m_bADLogonRequired) {

				/*
				 * Domain row, if needed
				 */				
				Text domainLabel = getStyledInputLabel(ResResource.L_DOMAIN + ":");
				inputGrid.add(domainLabel, 0, row);

				
				// Domains combo
				m_DomainsCombo = createDomainComboBox();
				m_DomainsCombo.setMaxWidth(Double.MAX_VALUE); /* Please make room for the ComboBox */
				m_DomainsCombo.getStyleClass().add("combo-box");
				m_DomainsCombo.setPrefWidth(264);
				UsageTrackingTools.setOnlyIdForRobot(m_DomainsCombo, "LoginModule_DOMAIN_combo");

				inputGrid.add(m_DomainsCombo, 1, row);
				row++;
			}
		}

		if (m_bPwdRequired && m_bADLogonRequired == false) {
			//Last row contains ok and change password button
			inputGrid.add(new HBox(8, hbChangePwdBtn, hbOkBtn), 1, row);	
		} else {
			//Last row contains ok button only
			inputGrid.add(new HBox(FxTools.addHSpring(), hbOkBtn), 1, row);	
		}


		
		// Let's make things behave a bit better
		GridPane.setHgrow(m_UserNameField, Priority.ALWAYS);
		GridPane.setHgrow(m_PasswordField, Priority.ALWAYS);

		/*
		 * Add GridPane
		 */
		vbox.getChildren().add(inputGrid);

		/*
		 * Use card with shadow effects around the login UI
		 */
		vbox.setFillWidth(false);
		FxTools.ShadowCard card = FxTools.createShadowCard(0, vbox);

		/*
		 * Login UI is centered in the parent page
		 */
		this.module_content_v = new VBox(0, card.m_ShadowGroup);
		this.module_content_v.setAlignment(Pos.CENTER);
		this.module_content_v.setFillWidth(false);

		return this.module_content_v;
	}
	
	/**
	 * Show 'Change password' dialog
	 */
	private void showChangePasswordPopup() {
		if(m_changePwdPopup != null && m_changePwdPopup.isShowing()) {
			return;
		}
		
		String username = m_UserNameField.getText();
		if(username.isEmpty()) {
			FxTools.showFxAlertDialog(m_App.getPrimaryStage(), ResAdmin.L_UID_PWD_1, ResAdmin.L_ENTER_USERNAME_TO_CHANGE_PASSWORD, Alert.AlertType.ERROR, false);
			return;
		}
		
		m_changePwdPopup = new FxDialog(m_App.getPrimaryStage(), false);
		m_changePwdPopup.setContent(new ChangePasswordDlgFx(m_changePwdPopup, m_App, m_ResourceProxy, m_UserNameField.getText()));
		
		Platform.runLater(() -> m_changePwdPopup.show());
	}
	
	
	/**
	 * Creates domain combo box.
	 * 
	 * NOTE: can be called by FX thread only.
	 */
	private ComboBox<String> createDomainComboBox()
	{
		m_ComboBoxItems = LoginUtils.getDomains();
		ComboBox<String> comboBox = new ComboBox();
		
		comboBox = new ComboBox(FXCollections.observableList(m_ComboBoxItems));
	
		// Guess the most likely domain
		if (RxTools.isWindowsOS() == true) {
			// USERDNSDOMAIN is environment variable for Windows
			String userDomain = System.getenv("USERDNSDOMAIN");
			if (userDomain != null) {
				userDomain = userDomain.toLowerCase();
				ObservableList<String> items = comboBox.getItems();
				for (String item : items) {
					if (item.equals(userDomain)) {
						// found
						comboBox.setValue(item);
						return comboBox;
					}
				}
			}
		}
		// No domain found
		comboBox.setValue(ResResource.L_AD_NO_DOMAIN);
		return comboBox;
	}

	
	/**
	 * Returns a right-aligned input label with proper styles
	 */
	private Text getStyledInputLabel(String text)
	{
		Text t = new Text(text);
		t.setWrappingWidth(128);
		t.setTextAlignment(TextAlignment.RIGHT);
		t.getStyleClass().add("input-label");
		
		return t;
	}
	
	/**
	 * Clears the password field and pending password.
	 */
	private void clearPassword() 
	{
		if (m_PasswordField != null)
			m_PasswordField.setText("");
		m_Password = null;
	}

	/**
	 * Clears the username field and all pending information about pending swipe-card login.
	 */
	private void clearUserName() 
	{
		if (m_UserNameField != null) {
			m_UserNameField.setText("");
			setUserNameTransparent(false);
		}
		m_IsSwipe = false;
		m_RowPos = new int[] {0};
		m_UserName = null;
	}

	/**
	 * @return User class with current credentials.
	 */
	private User getUser() 
	{
		User user = new User();
		user.setUsername(getUserName());
		user.setPassword(getPassword());
		return user;
	}

	/**
	 * 
	 * @return Current username with domain name bundled for AD login.
	 */
	private String getUserName() 
	{
		String userName = m_UserName;
		if (m_bADLogonRequired) {
			if (m_DomainsCombo.getSelectionModel().getSelectedIndex() > 0) {
				userName += "@" + m_DomainsCombo.getSelectionModel().getSelectedItem();
			}
		}
		return userName;
	}

	/**
	 * 
	 * @return Password for the username.
	 */
	private String getPassword() 
	{
		return m_Password;
	}

	/**
	 * Sets the state for logged-in indicator and the logout button.
	 */
	private void setCurrentUserTextAndLogoutButtonState() 
	{
		if (m_CurrentUserText == null) {
			return;
		}
		
		//Use different style for each state of the logged in indicator
		String styleClass;
		Boolean isLogoutDisabled;
		
		if(m_App != null && m_App.getCurrentUser() != null) {
			String userName = m_App.getCurrentUser().getName();

			m_CurrentUserText.setText(userName);
			
			// shorten the name if it does not fit
			m_CurrentUserText.autosize();
			if( m_CurrentUserText.getBoundsInLocal().getWidth() >= m_CurrentUserText.getMaxWidth()) {
				String firstName = m_App.getCurrentUser().getFirstName();
				String lastName = m_App.getCurrentUser().getLastName();
				m_CurrentUserText.setText(firstName.charAt(0) + ". " + lastName);
			}
			
			styleClass = "highlight-text";
			isLogoutDisabled = false;
		}
		else {
			m_CurrentUserText.setText(ResResource.L_LOGGED_NONE);
			m_CurrentUserText.autosize();
			styleClass = "disabled-text";
			isLogoutDisabled = true;
		}

		/*
		 * Set the text style by clearing any previous JavaFX styling and then assigning the
		 * correct style class.
		 */
		m_CurrentUserText.setStyle("");	
		m_CurrentUserText.getStyleClass().clear();
		m_CurrentUserText.getStyleClass().add(styleClass);
		m_LogoutButton.setDisable(isLogoutDisabled);
	}
	
	/**
	 * checkPasswordAge
	 * returns false if the password age is more than RxSettings.getGN(3)
	 */
	public static boolean checkPasswordAge(int date1, int date2) 
	{
		int days = 0;
		int maxAge = RxSettings.getGN(3, -1);
		if (maxAge > 0) {
			days = RxTimeTools.getDateDiff(date1, date2);
			if (days > maxAge) {
				return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * performADLogin(..) <br>
	 * If user is already logged in by using AD/SSO authentication,
	 * this function returns the current CUser logged in.
	 */
	public CUser performADLogin(Device clientWorkStation) throws RemoteException, IncorrectUserException, Exception
	{
		CUser loggedInUser = null;
		
		// Allow login based on windows login name
		boolean allowLoginBasedOnADUsername = RxSettings.getGN(31, 0) != 0;
		
		try {
			// If username matches Romexis username in AD, user can login
			String strADlogon = "";
			
			//USERNAME is Windows logged on ID  (uid, cn, AD samAccountName, also similar)
			strADlogon = System.getProperty("user.name");
			
			String strHomePath = System.getProperty("user.home");
			try {
				//replace last item from home path with currently logged in users uid.
				String [] strParts;
				if (strHomePath.contains("\\")){
					strParts = strHomePath.split(File.separator+File.separator);
				} else{
					strParts = strHomePath.split(File.separator);
				}
				
				if (strParts.length > 1){
					strHomePath = "";
					for (int x=0; x < strParts.length-1; x++)
						strHomePath = strHomePath + strParts[x] + File.separator;
					strHomePath = strHomePath + strADlogon;
				}
			} catch (PatternSyntaxException sye){
				RxLogWriter.LOG.catching(sye);
			}
			
			Writer testWriter = null;
			BufferedWriter bWriter = null;
			try
			{
				String strFile = strHomePath + File.separator + "Dummy";
				testWriter = new FileWriter(strFile);
				bWriter = new BufferedWriter(testWriter);
				bWriter.close();
			} catch (IOException ioe) {
				strADlogon = "";
				// Can't write into home folder!
				FxTools.showFxAlertDialog(m_App.getPrimaryStage(), "Cannot log as SSO", 
						"FAIL: Write failed into user's home folder!(USERNAME env value changed?)", Alert.AlertType.ERROR, false);
				RxLogWriter.LOG.debug("FAIL: Write failed into user's home folder! (USERNAME env value changed?) Cannot log as SSO-user.");
			}

			//If used as Local AD-logon: Use no authentication information, just try to use
			// get username that user is logged on as
			boolean bADAuthenticationRequired = RxSettings.getGN(21, 0) > 0;
			boolean bADAuthenticationOnServerRequired = RxSettings.getGN(26, 0) > 0;
			
			if (bADAuthenticationRequired == false) {
				if (strADlogon.length() > 0 && allowLoginBasedOnADUsername == true) {
					try {
						loggedInUser = LoginUtils.getADUser(m_ResourceProxy, strADlogon, "");	// fetch USER without password
					} catch (Exception e) {
						// user not available, ignored
					}
				}
			} else {
				// create new CUser/User to db from AD if not found by
				// another ways(login info & other way)
	
				boolean bIsADUser = false;
				String userDnsDomain = System.getenv("USERDNSDOMAIN");
				if (userDnsDomain != null) {
					userDnsDomain = userDnsDomain.toLowerCase();
					bIsADUser = true;
				} else {
					RxLogWriter.LOG.debug("FAIL: Cannot read env variable USERDNSDOMAIN or it's value is empty! Cannot log as SSO-user.");
				}

				boolean bADSSLRequired 					= 	RxSettings.getGN(24, 0) > 0;
				if (bADSSLRequired){
					// set SSL certificate using domain name
					String dnsDomains = RxSettings.getGS(23, "");
					String hostnames =  RxSettings.getGS(22, "");
					Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
					LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
				}
								
				boolean bADUseNestedGroup 	= 	RxSettings.getGN(25, 0) > 0;	//NESTED GROUP


				// USERNAME = Windows logged on ID (uid, cn, AD samAccountName, also similar)
				String strPrincipalName = "";
				String strUserLogon = System.getProperty("user.name");		// Log on name, NOT domain login name!
				
				if(bIsADUser && strUserLogon != null) {
					strPrincipalName = strUserLogon + "@" + userDnsDomain;
				}
				
				if (strADlogon.length() != 0) {
					try {
						loggedInUser = LoginUtils.getADUser(m_ResourceProxy, strADlogon, strPrincipalName);
					} catch (Exception ex) {
						RxLogWriter.LOG.catching(ex);
					}
				}
				
				if (loggedInUser == null) {
					if (bIsADUser) {
						// Also fetch ticket
						KerberosTicket krbTicket = null;
						LDAPQuery ktQuery = new LDAPQuery(strUserLogon, strPrincipalName, bADUseNestedGroup);
						if (bADAuthenticationOnServerRequired) {
							krbTicket = ktQuery.getKrbTicket();
						}
						
						// ask for user kerberos transient token
						String token = m_ResourceProxy.getTransientUserToken(strPrincipalName, krbTicket);
						
						// we now have transient token
						// next, we need to create the user using this token
						ktQuery.CloseKeyTabContext();
						
						int nRet = LoginUtils.createNewUserofAD(m_ResourceProxy, strPrincipalName, bADSSLRequired,
								null, false, bADUseNestedGroup, token);
						
						if (nRet == 0) {
							try {
								loggedInUser = LoginUtils.getADUser(m_ResourceProxy, strADlogon, strPrincipalName);
							} catch (Exception ex) {
								RxLogWriter.LOG.catching(ex);
							}
						} else if (nRet == 4){
							FxTools.showFxAlertDialog(m_App.getPrimaryStage(), 
									ResAdmin.L_USER_NOT_ADDED, ResAdmin.L_USER_AD_ADD_FAIL, Alert.AlertType.ERROR, false);
						} else {
							RxLogWriter.LOG.debug("Could not create new user using SSO principal account. (ticket = null?");
						}
					}
				}
				
				// continue only with a found AD user
				if (loggedInUser != null && bIsADUser) {
					
					// server choose a method
					boolean isADServerValidation = false;
					if(RxSettings.getGN(1, 0) == 0 && RxSettings.getGN(26, 0) == 1) {
						isADServerValidation = true;
					}
					
					
					LDAPQuery ktQuery = isADServerValidation ? new LDAPQuery(strUserLogon, strPrincipalName, isADServerValidation) : null;				
					
					loggedInUser.setUserToken(m_ResourceProxy.getUserToken(loggedInUser.getUser().getUsername(), null, isADServerValidation ? ktQuery.getKrbTicket() : null));
					
					
					/*
					 * We need to set CUser to tool so it can find permissions
					 */
					PermissionTokenTool.setUser(loggedInUser);
					
					
					/* Also close krbTicket. We left that info only to server.. */
					if(ktQuery != null) {
						ktQuery.CloseKeyTabContext();
					}

					
					// if found, check whether the user groups match AD groups
					CUser CNewUser = LoginUtils.checkAndUpdateADUserGroup(loggedInUser, m_ResourceProxy, strPrincipalName,
							bADSSLRequired, null, false, bADUseNestedGroup);
					if (CNewUser == null)
						return loggedInUser;
					if (CNewUser != loggedInUser) {
						try {
							HashSet<Integer> permissions = m_ResourceProxy.getPermissions(loggedInUser.getGroupMemberships());
							CNewUser.setPermissions(permissions);
						} catch (Exception e) {
							RxLogWriter.LOG.error("Caught exception when updating permissions: ", e);
							RxLogWriter.LOG.catching(e);
							return null;			// updating permissions failed
						}
						m_ResourceProxy.refreshUserToken(loggedInUser.getUserToken());
						loggedInUser = CNewUser;
						
						/*
						 * Update the tool with the new user.
						 */
						PermissionTokenTool.setUser(loggedInUser);
					}
					return loggedInUser;
				}
			}// END bADAuthenticationRequired
		} finally {
			// log the login event and make sure the user has a token
			if (loggedInUser != null && clientWorkStation != null) {
				try {
					LoginUtils.addUserEvent(m_ResourceProxy, clientWorkStation, loggedInUser, 1, null);
				} catch (Exception e) {
					RxLogWriter.LOG.info("LoginModule.performADLogin: failed adding user event to log");
				}
				if (loggedInUser.getUserToken() == null) {
					try {
						// server choose a method
						boolean isADServerValidation = false;
						if(RxSettings.getGN(1, 0) == 0 && RxSettings.getGN(26, 0) == 1) {
							isADServerValidation = true;
						}
						
						boolean sLLRequired 					= 	RxSettings.getGN(24, 0) > 0;
	
						LDAPQuery ktQuery = isADServerValidation ? new LDAPQuery(null, loggedInUser.getUser().getUsername(), sLLRequired) : null;
						
						String token = null;
						
						if(allowLoginBasedOnADUsername == true) {
							token = m_ResourceProxy.getUserTokenWhenLightWayAdIsOn(loggedInUser.getUser().getAduserName());
						}
						else  {
							token = m_ResourceProxy.getUserToken(loggedInUser.getUser().getUsername(), null,
								isADServerValidation ? ktQuery.getKrbTicket() : null);
						}
						if(token == null) {
							throw new Exception("Failed to get token from server");
						}
						
						if(ktQuery != null) {
							ktQuery.CloseKeyTabContext();
						}
						loggedInUser.setUserToken(token);

					} catch (Exception e) {
						RxLogWriter.LOG.error("Permission token generation failed", e);
						loggedInUser = null;
					}
				}
			}
		}
		return loggedInUser;
	}



	@Override
	public String isBusyOnBackground() 
	{
		return null;
	}




}
