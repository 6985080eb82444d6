/*
 * Builds and runs a modal dialog that uploads a patient's cephalometric image to a remote tracing
 * service over HTTPS, and handles follow-up requests about an analysis ordered earlier. The static
 * orderAnalysis entry point reads image attribute 1700: with a prior status of 200 or 202 it polls
 * readiness and opens the result or account page in the browser, otherwise it builds this dialog
 * and calls Init before showing it. Pressing OK runs the instance orderAnalysis, which posts a
 * multipart request and writes the returned status and transaction id back into attribute 1700.
 * Credentials travel as a Base64 token of "user+password", cached in local settings 1201
 * (username) and 1202 (token).
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Base64;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.CredentialsPanel;
import belsatec.uikit.HintTextField;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxLoginDialog;

import vallanix.res.ResResource;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxHttpResponse;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.melmetra.LocalSetting;

import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.melmetra.ImageAttrib;

import solmetra.types.CPatient;

public class SendToAutoTraceDlg extends RxDialog {

	/**
	 * Image to upload; its attribute 1700 is overwritten after a 200 or 202 upload.
	 */
	private CDecodedImage m_Image;
	
	private CPatient m_Patient;
	
	/**
	 * Username read from setting 1201 in Init; a different value in the credentials panel means
	 * the user changed it.
	 */
	private String m_Original_User;	

	/**
	 * Token read from setting 1202 in Init and placed in the panel's password field, so a password
	 * field equal to it means the stored token is reused as is.
	 */
	private String m_Original_Token;
	
	private IBaseProxy m_BaseProxy;
	
	/**
	 * Workstation device id passed with the proxy to DbTools.updateSetting when settings 1201 and
	 * 1202 are rewritten.
	 */
	private int m_ClientWorkstationDeviceID;
	
	/**
	 * First choice for getDoctorID; the license id below is used only when this is null or empty.
	 */
	private String m_Romexis_License_Order_Number;
	
	private String m_Romexis_License_ID;	
	
	private JButton m_CreateAccountButton;
	
	private JButton m_GotoMyAccountButton;
	
	private CredentialsPanel m_credentialsPanel;
	
	/**
	 * Result page URL; callers append the authToken and transactionId parameters.
	 */
	private static final String URL_GET_CEPH = "https://cloud.cephx.com/cephx/servlet/AlgoServiceApi?action=getCeph";
	
	private static final String URL_CREATE_ACCOUNT = "https://cloud.cephx.com/cephx/servlet/UserAccounts?action=insertNewDoc"; 
	
	private static final String URL_ACCOUNT_REGISTRATION = "https://taltalor.cephx.com/registration/";
	
	/**
	 * Sent as the api_key query parameter when creating an account.
	 */
	private static final String PRIVATE_API_KEY = "API_KEY_PLACEHOLDER";

	/**
	 * Layout is a vertical stack: description text, a separator, the sign-in label, then a row
	 * holding the credentials panel, a vertical separator and the two account buttons; Init must
	 * still be called to load the stored credentials.
	 */
	public SendToAutoTraceDlg(Frame owner) {
		
		super(owner, ResImg.L_CEPHX_MODULE_LONG, true, true, false);
		
		final int horizontalSpacing = 16;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		ImageIcon cephXLogo = ResImg.loadIcon("cephX_logo.png");
		
		JPanel infoTextPanel = new JPanel();
		infoTextPanel.setLayout(new BoxLayout(infoTextPanel, BoxLayout.X_AXIS));
		mainPanel.add(infoTextPanel);
		
		JTextArea infoTextLabel = new JTextArea(); 
		infoTextLabel.setLineWrap(true);
		infoTextLabel.setWrapStyleWord(true);
		infoTextLabel.setOpaque(false);
		infoTextLabel.setBackground(new Color(0,0,0,0));
		infoTextLabel.setText(ResImg.L_CEPHX_SERVICE_DESCRIPTION);
		infoTextLabel.setEditable(false);
		infoTextPanel.add(infoTextLabel);
		
		mainPanel.add(PanelFactory.createSeparatorY());
		
		JPanel signInTextPanel = new JPanel();
		mainPanel.add(signInTextPanel);		
		signInTextPanel.setLayout(new BoxLayout(signInTextPanel, BoxLayout.X_AXIS));
		JLabel signInTextLabel = new JLabel(ResImg.L_CEPHX_SIGN_IN);
		signInTextPanel.add(signInTextLabel);
		signInTextPanel.add(Box.createHorizontalGlue());
		
		mainPanel.add(PanelFactory.createFillerY(2));
		
		// Main panel of center row
		JPanel signInPanel = new JPanel();
		signInPanel.setLayout(new BoxLayout(signInPanel, BoxLayout.X_AXIS));  
		mainPanel.add(signInPanel);
		
		mainPanel.add(PanelFactory.createFillerY(12));
		
		m_credentialsPanel = new CredentialsPanel();
		
		signInPanel.add(m_credentialsPanel);
		signInPanel.add(PanelFactory.createFillerX(horizontalSpacing));
		
		JSeparator separator = new JSeparator(JSeparator.VERTICAL);
		Dimension d = separator.getPreferredSize();
		// The row at this point holds only the credentials panel and a filler, so the separator is
		// as tall as that panel.
		d.height = signInPanel.getPreferredSize().height;
		separator.setPreferredSize(d);
		separator.setMaximumSize(d);
		
		signInPanel.add(separator);
		signInPanel.add(PanelFactory.createFillerX(horizontalSpacing));
		
		JPanel accountButtonsPanel = new JPanel();
		accountButtonsPanel.setLayout(new BoxLayout(accountButtonsPanel, BoxLayout.Y_AXIS));
		signInPanel.add(accountButtonsPanel);
		
		m_CreateAccountButton = new JButton(ResImg.L_CEPHX_CREATE_ACCOUNT);
		m_GotoMyAccountButton = new JButton(ResImg.L_CEPHX_GOTO_MY_ACCOUNT);
		
		/* Set button sizes to match HintTextField */
		HintTextField dummyField = new HintTextField(10, 0, ""); 
		// Both buttons take the height of a throwaway HintTextField so they line up with the text
		// fields of the credentials panel.
		m_CreateAccountButton.setPreferredSize(new Dimension(m_CreateAccountButton.getPreferredSize().width, 
			dummyField.getPreferredSize().height));
		m_GotoMyAccountButton.setPreferredSize(new Dimension(m_GotoMyAccountButton.getPreferredSize().width, 
			dummyField.getPreferredSize().height));
		
		accountButtonsPanel.add(m_CreateAccountButton);
		accountButtonsPanel.add(m_GotoMyAccountButton);
		
		JButton[] buttons = {m_CreateAccountButton, m_GotoMyAccountButton};
		LayoutTools.makeSameSize(buttons, (short) 1);
		
		AbstractAction actionCreateAccount = new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onCreateAccountClicked();
			}
		};
		
		m_CreateAccountButton.addActionListener(actionCreateAccount);
		
		AbstractAction actionGoToAccount = new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onGoToMyAccountClicked();
			}
		};
		
		m_GotoMyAccountButton.addActionListener(actionGoToAccount);
		
		getContentPane().add(mainPanel);
		
		// addOkCancelPanel creates m_ButtonOK, which the lines below restyle; the strut inserted
		// at index 0 of the info row is the icon width plus 8 pixels (16 + 16 minus 2*16/4), so
		// the description lines up with the title text next to the logo.
		addOkCancelPanel();
		
		/* Improve appearance. Replace empty width used for info panel icon */
		infoTextPanel.add(Box.createHorizontalStrut(cephXLogo.getIconWidth() - 2 * horizontalSpacing/4 + horizontalSpacing), 0);
		
		/* Change button text */
		m_ButtonOK.setText(ResImg.L_CEPHX_ORDER_ANALYSIS);
		
		/* Set ok button's size */
		JButton dummy = new JButton(ResImg.L_CEPHX_ORDER_ANALYSIS);
		// A throwaway button with the OK button's font measures the preferred size that the new,
		// longer label needs.
		dummy.setFont(m_ButtonOK.getFont());
		m_ButtonOK.setPreferredSize(dummy.getPreferredSize());
		
		/* Add icon to main title */
		m_TitleLabel.setIcon(cephXLogo);
		m_TitleLabel.setIconTextGap(16);
		m_TitleLabel.setVerticalTextPosition(SwingConstants.TOP);
		
		pack();
		
		infoTextLabel.getPreferredSize();
		pack();
		setLocationRelativeTo(getOwner());
	}
		
	/**
	 * Does nothing when the desktop API is unavailable; a bad URI or browser failure is logged and
	 * reported in an error dialog rather than thrown.
	 */
	private static void browseTo(String url) {
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e){
				RxLogWriter.LOG.catching(e);
				JOptionPane.showMessageDialog(null, ResResource.ERR_OPENING_WEBPAGE, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Sends the account-creation request with the username as email and the MD5 hex of the typed
	 * password, then reports the outcome from the JSON reply; an empty username or password
	 * returns silently.
	 */
	protected void onCreateAccountClicked() {
		try {
			RxLogWriter.LOG.debug("Creating a CEPHX account...");
			
			String usr = m_credentialsPanel.getUsername();
			char[] pw = m_credentialsPanel.getPassword();
			String pwd = "";
			if (pw != null && pw.length > 0) {
				// The password goes out as an MD5 hex digest, the same form browseToMyAccount
				// later sends as the login checksum.
				pwd = DigestUtils.md5Hex(new String(pw));
			}
			
			if (pwd == null || pwd.equals("") || usr == null || usr.equals(""))
				return;						
			
			/* URL encode user name */
			usr = java.net.URLEncoder.encode(usr, "UTF-8");
			
			CloseableHttpClient httpClient = HttpClients.createDefault();
			
			// All values travel in the query string of the POST, which is why the username is
			// URL-encoded above and getDoctorID encodes its result.
			StringBuilder url = new StringBuilder();
			url.append(URL_CREATE_ACCOUNT);
			url.append("&fname=Romexis");
			url.append("&lname=User");
			url.append("&email=" + usr);
			url.append("&password=" + pwd);
			url.append("&partner_id=1");
			url.append("&utype=1");			
			url.append("&api_key=" + PRIVATE_API_KEY);
			url.append("&ext_doc_ID=" + getDoctorID());
			
			HttpPost request = new HttpPost(url.toString());
			// The handler only reads the response body into a string; the HTTP status code is not
			// checked here, and the JSON content alone decides the outcome.
			HttpClientResponseHandler<String> responseHandler = response -> {
				HttpEntity responseEntity = response.getEntity();
				return EntityUtils.toString(responseEntity);
			};			
						
			String json = "";
			String cephxId = null;
			try {
				json = httpClient.execute(request, responseHandler);
			} catch (Exception e) {
				// On a failed request the client is closed here before returning; the outer
				// finally only resets the cursor.
				RxLogWriter.LOG.catching(e);
				try {
					httpClient.close();
				} catch (IOException e1) {
					RxLogWriter.LOG.error(e1);					
				}
				JOptionPane.showMessageDialog(this, ResBase.ERR_CONNECTION_ERROR, 
						ResBase.ERR_UPLOAD_FAILED, JOptionPane.ERROR_MESSAGE);
				return;				
			}
			
			try {
				cephxId = parseValueFromJSON(json, "cephxId");
				// A cephxId of "-1" means the account was not created; user_already_exists then
				// decides between an informational and an error message, for example
				// {"cephxId":"-1","user_already_exists":true} gives the already-exists notice.
				if (cephxId.equals("-1")) {
					String userAlreadyExists = "";
					userAlreadyExists = parseValueFromJSON(json, "user_already_exists");					
					
					if (userAlreadyExists.equals("true")) {
						JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_ACCOUNT_ALREADY_EXISTS,
						ResImg.L_CEPHX_MODULE_LONG, JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_CREATE_ACCOUNT_FAILED,
								ResImg.T_CEPHX_CREATE_ACCOUNT_FAILED, JOptionPane.ERROR_MESSAGE);
					}
				} else if (cephxId.equals("")) {
					JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_CREATE_ACCOUNT_FAILED,
							ResImg.T_CEPHX_CREATE_ACCOUNT_FAILED, JOptionPane.ERROR_MESSAGE);
				} else {
					// Any other non-empty id is a success; an absent cephxId key makes
					// parseValueFromJSON return "" and is handled by the branch above.
					JOptionPane.showMessageDialog(this, "", 
								ResImg.T_CEPHX_CREATE_ACCOUNT_SUCCEEDED, JOptionPane.INFORMATION_MESSAGE);						
				}								
			} catch (Exception e) {
				RxLogWriter.LOG.debug("Error on createAccount:");
				RxLogWriter.LOG.catching(e);
				/* Error.. */
				JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_CREATE_ACCOUNT_FAILED,
						ResImg.T_CEPHX_CREATE_ACCOUNT_FAILED, JOptionPane.ERROR_MESSAGE);
			}						
			
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);			
			/* Error.. */
			JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_CREATE_ACCOUNT_FAILED,
					ResImg.T_CEPHX_CREATE_ACCOUNT_FAILED, JOptionPane.ERROR_MESSAGE);			
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}		
	}
	
	/**
	 * Opens the account page in the browser from the panel's contents; it also serves as the 202
	 * follow-up in orderAnalysis.
	 */
	protected void onGoToMyAccountClicked() {
		char[] pw = m_credentialsPanel.getPassword();
		String usr = m_credentialsPanel.getUsername();
		
		if (pw == null || pw.length == 0 || usr == null || usr.equals("")) {
			return;
		}
		
		// The password field holds either the stored token loaded by Init or a newly typed
		// password; only an exact match with m_Original_Token is used as a token.
		String authToken = new String(pw);
		// We don't know if this is auth token or plain password:
		if (!authToken.equals(m_Original_Token)) {
			// This should be plain password:
			authToken = generateAuthenticationToken(usr, pw);
		}
		
		browseToMyAccount(authToken);		
	}
	
	protected void onRegisterAccountClicked() {
		browseTo(URL_ACCOUNT_REGISTRATION);
	}
	
	/**
	 * Shows a login dialog and fills credentials with the username and a token built from it; a
	 * return value of 2 from the dialog aborts and leaves the array untouched.
	 */
	private static boolean askForCredentials(Frame dialogOwner, String initialUsername, String[] credentials) {

		RxLoginDialog dlg = new RxLoginDialog(dialogOwner, ResImg.L_CEPHX_MODULE_LONG, ResImg.MSG_CEPHX_ASK_CREDENTIALS, initialUsername);
		dlg.setVisible(true);
		if (dlg.getReturnValue() == 2)
			return false;
		
		credentials[0] = dlg.getUsername();
		credentials[1] = generateAuthenticationToken(dlg.getUsername(), dlg.getPassword());
		return true;
	}
	
	/**
	 * If the image already has a cephx analysis status of 200 or 202 in its status attribute (field 1700),
	 * offers to open the result or to order a new analysis. Otherwise launches the order dialog.
	 */
	public static void orderAnalysis(Frame owner, CDecodedImage image, CPatient patient, IBaseProxy baseProxy,
		int clientWorkStationDeviceID, String rxLicOrderNum, String rxLicId) {
		
		// Attribute 1700 holds, as its int value, the last upload status written by the instance
		// orderAnalysis, and its string value holds the transaction id.
		int prevCode = image.getCImage().getIntAttrib(1700);
		if (prevCode == 200 || prevCode == 202) {
			// The options map to the option-dialog results by position: Yes is YES_OPTION, the
			// new-analysis choice NO_OPTION and Cancel CANCEL_OPTION.
			Object[] options = { RxText.L_YES, ResImg.L_CEPHX_ORDER_NEW_ANALYSIS, RxText.L_CANCEL };

			int result = JOptionPane.showOptionDialog(owner,
				"<html><body><p style='width: 300px;'>" + ResImg.MSG_CEPHX_ANALYSIS_ALREADY_ORDERED + "</p></body></html>", 
					ResImg.T_CEPHX_ANALYSIS_ALREADY_ORDERED, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
			
			if (result == JOptionPane.NO_OPTION) {
				launchOrderDialog(owner, image, patient, baseProxy, clientWorkStationDeviceID, rxLicOrderNum, rxLicId);
				return;
			} else if (result == JOptionPane.CANCEL_OPTION)
				return;
			
			/* Status code OK */
			/* Fetch transaction Id and send status request to cephx service */
			String prevTransactionID = image.getCImage().getStringAttrib(1700);
			
			// A stored token skips the login prompt; credentials stays null in that case, so
			// nothing is written back to the settings later.
			String authToken = CLocalSettings.getStringVal(1202, "");
			String previousUsername = CLocalSettings.getStringVal(1201, "");
			
			String[] credentials = null;
			
			if (authToken == null || authToken.equals("")) 
			{
				credentials = new String[2];
				if (!askForCredentials(owner, previousUsername, credentials))
					return;				
				authToken = credentials[1];				
			}
			
			// The client is closed in the finally below on every path, including a cancelled login
			// inside the loop.
			CloseableHttpClient httpClient = HttpClients.createDefault();		        
			RxHttpResponse response = null;
			try {					
				
				// Repeats the readiness request while the service answers 401, asking for new
				// credentials each time; cancelling the login or any non-401 answer ends the loop.
				for (;;) {
					
					HttpPost r = new HttpPost("https://cloud.cephx.com/cephx/servlet/AlgoServiceApi?action=isCephReady");
					r.addHeader("Content-Type", "application/json");
					r.setEntity(new StringEntity("{\"transactionId\":\"" + prevTransactionID + "\",\"authToken\":\"" + authToken + "\"}"));
					
					response = httpClient.execute(r, RxHttpResponse.getResponseHandler(true));
					
					if (response.getCode() == 401) {
						credentials = new String[2];
						if (!askForCredentials(owner, previousUsername, credentials))
							return;
						authToken = credentials[1];
						continue;
					}					
					
					/* Authorized; update local settings if needed */
					final String json;
					final boolean isReady;
					// A stored 200 means the analysis finished at upload time, so the response
					// body is not read; a stored 202 needs the isCreated flag from the reply.
					if (prevCode == 200) {
						isReady = true;						
					} else {
						if (response != null)
							json = response.getEntityString();
						else
							json = "";
						
						String stringToSearch = "isCreated\":";
						int paramIndex = json.indexOf(stringToSearch);
						
						if (paramIndex != -1) {
							// Takes the five characters after the key and checks them for "true";
							// for "isCreated":true} the slice is "true}", so the analysis counts
							// as ready.
							String answer = json.substring(paramIndex + stringToSearch.length(), paramIndex + stringToSearch.length() + 5).toLowerCase();
							if (answer.contains("true"))
								isReady = true;
							else
								isReady = false;
						} else {
							isReady = false;
						}						
					}
					
					// Newly entered credentials are saved only after the service accepted them,
					// that is, after a non-401 answer.
					if (credentials != null)
						updateLocalSettings(credentials[0], credentials[1], baseProxy, clientWorkStationDeviceID);
					
					if (isReady) {																			
						browseTo(URL_GET_CEPH + "&authToken=" + authToken + "&transactionId=" + prevTransactionID);													
					} else {						
						/* Finally, show goto my Account dialog */
						Object[] options2 = { RxText.L_OK, ResImg.L_CEPHX_GOTO_MY_ACCOUNT};

						int result2 = JOptionPane.showOptionDialog(owner,
							ResImg.MSG_CEPHX_MANUAL_TRACING_NOT_READY, 
							ResImg.T_CEPHX_MANUAL_ANALYSIS_NOT_COMPLETED, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options2, null);

						// The second option maps to NO_OPTION, so that choice opens the account
						// page.
						if (result2 == JOptionPane.NO_OPTION) {
							/* Goto account */
							browseToMyAccount(authToken);
						}				
					}
					
					break;
				}
			}
			catch(Exception e) 
	        {
				// Any failure in the request or response handling ends in this single
				// connection-error message.
				JOptionPane.showMessageDialog(owner, ResBase.ERR_CONNECTION_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
	        }
	        finally
	        {
	        	try {
					httpClient.close();
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}				
			}						
		} else {
			/* No pre-ordered image analysis exist, launch order dialog using pre-set username and state */
			launchOrderDialog(owner, image, patient, baseProxy, clientWorkStationDeviceID, rxLicOrderNum, rxLicId);
		}
	}
	
	/**
	 * Turns a token back into username and password and opens the login URL with the URL-encoded
	 * username and the MD5 hex of the password.
	 */
	private static void browseToMyAccount(String authToken) {
		final String[] creds = new String[2];
		// When the token has no "+" the array keeps its nulls, and the encoding step is skipped.
		if (parseCredentialsFromAuthToken(authToken, creds)) {				
			try {
				creds[0] = java.net.URLEncoder.encode(creds[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				RxLogWriter.LOG.catching(e);
			}
		}					
		String checkSum = DigestUtils.md5Hex(creds[1]);
		browseTo("https://cloud.cephx.com/cephx/servlet/UserAccounts?user=" + creds[0] + "&password=" + checkSum + "&action=login");		
	}
	
	/**
	 * Parses username and password from the authentication token. Returns true if credentials were successfully parsed
	 * @param credentials	string array of 2 elements, index 0 = username, index 1 = password
	 */
	private static boolean parseCredentialsFromAuthToken(String authToken, String[] credentials) {
		
		// The token is the Base64 form of "user+password"; decoding "user+secret" and splitting at
		// the first "+" gives "user" and "secret", so any later "+" signs stay in the password.
		Base64.Decoder decoder = Base64.getDecoder();
		byte[] pwBytes = decoder.decode(authToken);
		String pwd = new String(pwBytes);
		
		int pwStartIndex = pwd.indexOf("+");
		if (pwStartIndex < 0)
			return false;
		
		String userName = pwd.substring(0, pwStartIndex);
		pwd = pwd.substring(pwStartIndex + 1);
		
		// A null array still yields true, which lets a caller test the format only.
		if (credentials != null) {
			credentials[0] = userName;
			credentials[1] = pwd;
		}
		return true;
	}
	
	/**
	 * Builds the dialog, loads it through Init and shows it; Init throws IllegalArgumentException
	 * for a null image or patient or when both license values are empty.
	 */
	private static void launchOrderDialog(Frame owner, CDecodedImage image, CPatient patient, IBaseProxy baseProxy,
		int clientWorkStationDeviceID, String rxLicOrderNum, String rxLicId) {
		SendToAutoTraceDlg dlg = new SendToAutoTraceDlg(owner);
		dlg.Init(image, patient, baseProxy, clientWorkStationDeviceID, rxLicOrderNum, rxLicId);
		dlg.setVisible(true);		
	}
	
	/**
	 * Runs after the confirmation dialog returns 0; uploads the displayed image with patient
	 * fields and the token, then acts on the HTTP status.
	 */
	protected void orderAnalysis() {
		SendToAutoTraceConfirmationDlg confirmationDlg = new SendToAutoTraceConfirmationDlg(this);
		confirmationDlg.setVisible(true);
		if (confirmationDlg.getReturnValue() != 0)
			return;
		
		// The outer finally resets the cursor on every exit, including the early returns below.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
			RxLogWriter.LOG.debug("Sending ceph image to automatic analysis...");
			
			CloseableHttpClient httpClient = HttpClients.createDefault();		
			String authToken = m_Original_Token;
			String usr = m_credentialsPanel.getUsername();
			char[] pw = m_credentialsPanel.getPassword();
			String pwd = "";
			if (pw != null && pw.length > 0) {
				pwd = new String(pw);
			}
			
			// An unchanged username and a password field still equal to the stored token reuse
			// that token; any other text is treated as a new password, encoded and saved.
			if (!usr.equals(m_Original_User) || !pwd.equals(m_Original_Token)) {
				/* Credentials changed; regenerate the authentication token and store it */
				authToken = generateAuthenticationToken(usr, pw);
				updateLocalSettings(usr, authToken, m_BaseProxy, m_ClientWorkstationDeviceID);
			}
			
			HttpPost r = new HttpPost("https://cloud.cephx.com/cephx/servlet/AlgoServiceApi?action=doAlgoCeph");
			r.addHeader("enctype", "multipart/form-data");
				
			MultipartEntityBuilder mpeBuilder = MultipartEntityBuilder.create();
			
			mpeBuilder.addTextBody("ext_patient_id", m_Patient.getExternalID(), ContentType.APPLICATION_JSON);
			mpeBuilder.addTextBody("name", m_Patient.getFirstName() + " " + m_Patient.getLastName(), ContentType.APPLICATION_JSON);				
			mpeBuilder.addTextBody("age", m_Patient.getAge(), ContentType.APPLICATION_JSON);				
			// Gender "M" is sent as "0"; every other value, including an empty one, as "1".
			mpeBuilder.addTextBody("gender", (m_Patient.getGender().equals("M")) ? "0" : "1", ContentType.APPLICATION_JSON);				
			mpeBuilder.addTextBody("authToken", authToken, ContentType.APPLICATION_JSON);
			mpeBuilder.addTextBody("partner_id", "1", ContentType.APPLICATION_JSON);
			mpeBuilder.addTextBody("ext_doctor_id", getDoctorID(), ContentType.APPLICATION_JSON);
			
			/* Set also correct image size as dpi.. */
			int nDPIvalue = 0;
			double dCaliScale = m_Image.getCImage().getCalibScale();
			// 25.4 is millimetres per inch, so a calibration scale of 0.1 gives 254 DPI; an
			// uncalibrated image (scale 0 or less) keeps DPI 0.
			if (dCaliScale > 0.0)
				nDPIvalue = (int) (25.4/dCaliScale);
			
			BufferedImage bufferedImage = m_Image.getDisplayImage(true);
			byte[] imageAsByteArray = null;
			try {
				/* Quality of JPG is given as float, 0.0f - 1.0f, 1 = max quality. */
				imageAsByteArray = IpFile.writeImageToArray(bufferedImage, "jpg", 1.0f, nDPIvalue);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);				
				/* Show failure message */
				JOptionPane.showMessageDialog(this, ResBase.ERR_FAILED_TO_READ_FILE, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The JPEG at quality 1.0 is sent as file part cephFile with name ceph.jpg.
			mpeBuilder.addBinaryBody("cephFile", imageAsByteArray, ContentType.DEFAULT_BINARY, "ceph.jpg");
		
			r.setEntity(mpeBuilder.build());
			
			// statusCode and transactionId sit outside the inner try so the finally below can
			// record them in the image attribute.
			int statusCode = -1;
			String transactionId = null;							
			RxHttpResponse response = null;
			String json;
			try {
				// On a failed request the client is closed here before returning, because the
				// inner finally that also closes it is not reached.
				response = httpClient.execute(r, RxHttpResponse.getResponseHandler(true));
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				try {
					httpClient.close();
				} catch (IOException e1) {
					RxLogWriter.LOG.error(e1);					
				}
				JOptionPane.showMessageDialog(this, ResBase.ERR_CONNECTION_ERROR, ResBase.ERR_UPLOAD_FAILED, JOptionPane.ERROR_MESSAGE);
				return;				
			}		
							
			try {	
				json = response.getEntityString();
				statusCode = response.getCode();
				switch (statusCode) {
				
				case 200:
					// A 200 reply carries the id as algo_transaction_id= followed by digits; the
					// result page opens at once and the dialog closes.
					transactionId = parseTransactionIdFromHttpResponse(json, "algo_transaction_id=");
					
					JOptionPane.showMessageDialog(this, "<html><body><p style='width: 300px'>" + ResImg.MSG_CEPHX_ANALYSIS_SUCCEEDED + "</p></body></html>",
						ResImg.T_CEPHX_ANALYSIS_SUCCEEDED, JOptionPane.INFORMATION_MESSAGE);
					
					browseTo(URL_GET_CEPH + "&authToken=" + authToken + "&transactionId=" + transactionId);
					dispose();
					break;
				// 202 means the request was queued; the dialog closes after the message whatever
				// the user picks.
				case 202:
					/* Parse transaction ID */
					transactionId = parseTransactionIdFromHttpResponse(json, "transactionId\":");
					
					Object[] options2 = { RxText.L_OK, ResImg.L_CEPHX_GOTO_MY_ACCOUNT};

					int result2 = JOptionPane.showOptionDialog(this,
						"<html><body><p style='width: 400px'>" + 
					ResImg.MSG_CEPHX_REQUEST_IN_MANUAL_TRACING_QUEUE + "</p></body></html>",
						ResImg.T_CEPHX_ANALYSIS_FAILED, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options2, null);

					// The second option maps to NO_OPTION and opens the account page from the
					// current panel contents.
					if (result2 == JOptionPane.NO_OPTION) {
						/* Goto account */
						onGoToMyAccountClicked();
					}
					
					dispose();					
					break;
				// On 401 and unknown codes the dialog stays open so the user can change
				// credentials and try again.
				case 401:
					/* User credentials failed.. */
					/* Show warning and suggest user to go to account registration page */
					Object[] options3 = { RxText.L_OK, ResImg.L_CEPHX_CONFIGURE_PAYMENT};

					int result3 = JOptionPane.showOptionDialog(this,
						"<html><body><p style='width: 300px'>" + ResImg.MSG_CEPHX_LOGIN_FAILED + "</p></body></html>",   
						RxText.E_LOGIN_FAILED, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options3, null);

					if (result3 == JOptionPane.NO_OPTION) {
						/* Go to registration page */
						onRegisterAccountClicked();
					}
					break;
				default:								
					JOptionPane.showMessageDialog(this, "Unknown server response, result might not be available.");
					break;
				}					
		    } catch (Exception e) {
		    	RxLogWriter.LOG.catching(e);
		    } finally {
		    	try {
					httpClient.close();
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
		    	// Only 200 and 202 are recorded; this runs even if showing the messages above
		    	// throws, and it is what the static orderAnalysis reads on the next order.
		    	if (statusCode == 200 || statusCode == 202) {
					ImageAttrib attrib = new ImageAttrib();
					attrib.setAttribType(1700);
					attrib.setIntValue(statusCode);
					attrib.setStringValue(transactionId);
					m_Image.getCImage().replaceAttribute(attrib);
				}
			}			
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}					
	}
	
	/**
	 * Joins the username and password with "+" and Base64-encodes the bytes, for example "user"
	 * and "secret" give the encoding of "user+secret"; a null argument gives "".
	 */
	private static String generateAuthenticationToken(String userName, char[] passWord) {
		if (userName != null && passWord != null) {
			String credentials = userName + "+" + new String(passWord);
			Base64.Encoder encoder = Base64.getEncoder();
		    return encoder.encodeToString(credentials.getBytes());	
		}
		return "";
	}
	
	/**
	 * Returns the run of digits right after the last occurrence of the key, for example
	 * "x&algo_transaction_id=4521&y" gives "4521"; digits must follow immediately, so a missing
	 * key, the key at the very end or a quoted value gives "".
	 */
	private String parseTransactionIdFromHttpResponse(String responseString, String subStringToSearch) {
		StringBuilder sb = new StringBuilder();
		int transactionIDIndex = responseString.lastIndexOf(subStringToSearch);
		if (transactionIDIndex > -1 && transactionIDIndex + subStringToSearch.length() < responseString.length()) {
			int charIndex = transactionIDIndex + subStringToSearch.length();
			Character number = responseString.charAt(charIndex);
    		while (Character.isDigit(number)) {
                sb.append(number);
                charIndex++;
                if (charIndex >= responseString.length())
                	break;
                number = responseString.charAt(charIndex);
   		     }
   		     
		}
		return sb.toString();
	}
	
	/**
	 * Reads the value after the last occurrence of key up to the next '}' or ',', dropping one
	 * pair of surrounding quotes, for example {"cephxId":"42"} gives 42; an absent key gives "".
	 */
	private String parseValueFromJSON(String json, String key) {
		StringBuilder sb = new StringBuilder();
		char c;
		int lastIndexOfKey = json.lastIndexOf(key);
		if (lastIndexOfKey > -1) {
			int charIndex = lastIndexOfKey + key.length();
			
    		c = json.charAt(charIndex);
    		// Skips the closing quote of the key and any spaces up to the colon; the search relies
    		// on a colon following the key.
    		while (c != ':') {    		                   
                charIndex++;
                c = json.charAt(charIndex);
   		     }
   		     
    		charIndex++;
    		c = json.charAt(charIndex);
    		while (c != '}' && c != ',') {    		                   
                sb.append(c);
                charIndex++;
                c = json.charAt(charIndex);
   		     }
    		
    		// Only a value wrapped in quotes on both ends loses them; true or -1 written without
    		// quotes is returned unchanged.
    		if (sb.charAt(0) == '"' && sb.charAt(sb.length() - 1) == '"') {
    			sb.deleteCharAt(0);
    			sb.deleteCharAt(sb.length() - 1);
    		}
		}
		return sb.toString();
	}
	
	/**
	 * OK starts the upload instead of closing; orderAnalysis itself disposes the dialog on a 200
	 * or 202 reply.
	 */
	@Override
	protected void onOK() {
		orderAnalysis();		
	}
	
	@Override
	protected int getHelpCode() {
		return -1;
	}
	
	/**
	 * Must run before the dialog is shown, since the upload and getDoctorID read every field set
	 * here.
	 */
	public void Init(CDecodedImage image, CPatient patient, IBaseProxy baseProxy, int clientWorkStationDeviceID, String rxLicOrderNum,  String rxLicId) {
		if (image == null || patient == null)
			throw new IllegalArgumentException();
		
		// At least one license value must be non-empty so getDoctorID has an id to send.
		if ((rxLicOrderNum == null || rxLicOrderNum.equals("")) &&
				(rxLicId == null || rxLicId.equals("")))
			throw new IllegalArgumentException();
		
		m_Image = image;
		m_Patient = patient;
		m_BaseProxy = baseProxy;
		m_ClientWorkstationDeviceID = clientWorkStationDeviceID;		
		m_Romexis_License_Order_Number = rxLicOrderNum;
		m_Romexis_License_ID = rxLicId;
		/* Load user name and authentication token from local settings */
		m_Original_User = CLocalSettings.getStringVal(1201, "");
		m_Original_Token = CLocalSettings.getStringVal(1202, "");
		// The panel receives the stored token as its password, which is what lets orderAnalysis
		// and onGoToMyAccountClicked tell a reused token from a newly typed password.
		m_credentialsPanel.init(m_Original_User, m_Original_Token);
	}
	
	/**
	 * Returns the license order number, or the license ID if there is none, URL encoded.
	 */
	private String getDoctorID() {
		String id;
		// Prefers the license order number, for example order number "" with id "A 1" gives "A+1"
		// after encoding; an encoding failure is logged and the raw id is returned.
		if (m_Romexis_License_Order_Number != null && !m_Romexis_License_Order_Number.equals("")) {
			id = m_Romexis_License_Order_Number;
		} else {
			id = m_Romexis_License_ID;
		}
		
		try {
			id = java.net.URLEncoder.encode(id, "UTF-8");			
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return id;	
	}
	
	/**
	 * Update local setting if user name or authentication token have changed.
	 */
	private static void updateLocalSettings(String newUsername, String newAuthToken, IBaseProxy proxy, int workstationDeviceID) {
		// Without a proxy nothing is saved, so the caller's token is used for this request only.
		if (proxy == null)
			return;
		
		// Compares against the current stored values so each setting is written only when it
		// changes; a failed write is logged and not reported to the user.
		String originalUser = CLocalSettings.getStringVal(1201, "");
		String originalToken = CLocalSettings.getStringVal(1202, "");
		try {
			if (originalUser == null || !originalUser.equals(newUsername)) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(newUsername);
				DbTools.updateSetting(proxy, 1201, workstationDeviceID, setting);
			}			
			if (originalToken == null || !originalToken.equals(newAuthToken)) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(newAuthToken);
				DbTools.updateSetting(proxy, 1202, workstationDeviceID, setting);
			}			
			
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);			
		}
	}
}
