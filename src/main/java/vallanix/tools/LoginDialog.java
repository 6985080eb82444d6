/*
 * Builds and runs a login dialog that collects a user name and password, or card-swipe data typed
 * into the user name field, and checks them with LoginUtils.login against a server proxy. A
 * constructor reads settings flags and then calls createUI, which assembles the fields, the
 * optional domain combo and the evaluation panel, and wires the listeners. getApproval resets the
 * state through getSwipeAndPassword and shows the dialog. After onOK, onCancel or onChangePassword
 * hides it, getApproval reads m_UserName and m_Password and returns the validated CUser or null.
 * Swipe input is recognised by LoginUtils.isSwipeUserName: each Enter press records a text length
 * in m_RowPos, and a 500 ms timer then lets SwipeCardSettings split out the user name and
 * password. The listeners, the timer and the hide methods all share the m_ fields, so createUI
 * must run before any method that touches the widgets.
 */
package vallanix.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.melmetra.User;

/**
 * Prompts a user for their credentials and validates them against the server.
 * Clients call the {@link #getApproval(Component)} method, which displays the dialog
 * and blocks until the user has input a username and password.
 * Once the user has input his credentials, an attempt is made to validate them.
 * 
 * If a swipe card is required, any input that is not swipe data is rejected
 * with a message.
 */
public class LoginDialog extends RxDialog
{   
    // -----------------------------------------------------------------------------------------------
    // members
    private static final long serialVersionUID = -6659254639562895448L;
	private JPanel m_userNamePanel; //  Panel container for UserName field
    /**
     * Whichever of the two no-paste fields createUI chose; all listeners, getters and clear
     * methods reach the user name through this reference.
     */
    private JTextField m_UserNameField;
	/**
	 * Plain-text variant, used when a password is also required.
	 */
	private JTextFieldNP m_UserNameFieldNP;
    /**
     * Masked variant, used as the user name field when no password is required, so the typed code
     * is not shown.
     */
    private JPasswordFieldNP m_UserNameFieldNPP;
    private JPasswordFieldNP m_PasswordField;
	/**
	 * Created only when AD logon is on and a password is required, so it may stay null; every use
	 * first checks it for null or checks the AD flag.
	 */
	private JComboBox<String> m_DomainsCombo;
	private JLabel m_domainLabel;
	/**
	 * Domain names from LoginUtils.getDomains; setDefaultADDomain walks this list by index, so its
	 * order must match the entries of the combo built from it.
	 */
	private Vector<String> m_comboBoxItems = new Vector<String>();
	
    /**
     * Set by onOK, by onCancel (to an empty string) or by onChangePassword; when it is still null
     * after the dialog closes, getApproval falls back to the field text.
     */
    private String m_UserName;      // The user-name the user entered
    /**
     * Set only by onOK; when it is null after the dialog closes, getApproval reads the password
     * field instead.
     */
    private String m_Password;      // The password the user entered
    
    /**
     * Server connection that getApproval passes to LoginUtils.login.
     */
    private IResourceProxy m_ResourceProxy;
    private String m_Title;     // Title of the dialog box        
    private String m_Error;         // Error text if credentials fail
    private JPanel m_Container;     // Container in which we insert components
    private JPanel m_OuterContainer; // Outer container in which we insert components
    /**
     * Read by getApproval to suppress the error message when the user cancelled.
     */
    private boolean m_WasCancelled; // We record if the user canceled the modal dialog
    
    private boolean m_TimerOn = false; // Whether swipe switch timer is running.
    private Timer m_Timer; // Used for swipe switching of focus
    
    private boolean m_PasswordRequired; // Whether we require both a login and password
    private boolean m_SwipeRequired;    // Whether we require a user to swipe their card
    private boolean m_bADLogonRequired = false;	// Are we logging in against Active Directories?
    private boolean m_bADSLLRequired = false;	// Should we use Secure LDAP for ADS logins ?
    private boolean m_bADUseNestedGroups = false; // Use nested group features to determine specialist access
    
    private SwipeCardSettings m_SwipeCardSettings; // Settings used in swipes
    private JLabel m_SwipeError; // Displayed if the swipe fails in some manner
    /**
     * Starts as {0}; after Enter presses at text lengths 12 and 30 it holds {0, 12, 30}.
     * clearUsername resets it.
     */
    private int[] m_RowPos = { 0 }; // Input lengths at each Enter press, used to split swipe data
    private boolean m_IsSwipe; // Did the user swipe their card?
    
    /**
     * When true, createUI adds the evaluation panel and OK/Cancel buttons instead of the login
     * button panel, and getSwipeAndPassword keeps the existing title.
     */
    private boolean m_Approval = false; // True if we are getting approval or evaluation
	private boolean m_GradeEvaluate = true; // Whether to provide option for explicit grades
	private boolean m_FreeEvaluate = true; // Whether to provide option for free evaluations
	/**
	 * Set for each call through getApproval(Component, boolean); the value persists for later
	 * calls that use getApproval(Component).
	 */
	private boolean m_MustEvaluate = true; // Whether evaluation is encouraged or required
	private boolean m_EnforceEvaluate = true; // Whether evaluation is enforced by settings
    private String m_FreeEvaluation; // The string that the user has entered
    /**
     * -1 means no grade; otherwise it is the index of the chosen grade among the configured
     * grades, counting from 0.
     */
    private int m_GradeEvaluation = -1; // The grade that the user has entered
    private JTextField m_FreeEvalTextField; // Free evaluation text field widget
    private JComboBox<String> m_GradeComboBox; // Grade Evaluation combo box widget    
	private JPanel m_EvaluationPanel; // Panel for collecting evaluations
	private JLabel m_InfoTextLabel; // Info text
	
	// ------------------------------------------------------------------------------------------------------------------------
	public class JPasswordFieldNP extends JPasswordField
	{
	private static final long serialVersionUID = 1L;

		public JPasswordFieldNP(short chars)
		{ super(chars); }
		@Override
		public void paste() {}
	}
	/**
	 * Text field variant with the same no-op paste() as JPasswordFieldNP.
	 */
	public class JTextFieldNP extends JTextField
	{
	private static final long serialVersionUID = 1L;

		public JTextFieldNP(short chars)
		{ super(chars); }
		@Override
		public void paste() {}
	}
    /**
     * Returns a panel with a horizontal BoxLayout, aligned left and top. The 10000 by 10000
     * maximum size lets an enclosing BoxLayout stretch the panel across the available width, so
     * the filler between label and field can push the field to the right.
     */
    public static JPanel createHorizontalBox()
    {
        JPanel panel = new JPanel();
        panel.setAlignmentX(0F);
        panel.setAlignmentY(0F);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        Dimension max = new Dimension(10000,10000);
        panel.setMaximumSize(max);
        return panel;
    }
    /**
     * Returns an instance of a password dialog.
     * @param owner Dialog parent.
     * @param serverProxy Connection to the server.Used for login validation.
     * @param modal Whether the dialog is modal.
     * @param passreq Whether a password is required.
     * @param title Caption of login dialog.
     * @param error Error message to use.
     * @param swipereq Whether a swipe-card is required.
     */
    public LoginDialog(Frame owner, IResourceProxy serverProxy, boolean modal, boolean passreq, String title, String error, boolean cancan, boolean swipereq)
    {   
        // The AD flags must be set before createUI, because createUI decides from
        // m_bADLogonRequired whether to build the domain combo. Each flag is on when its setting
        // value is above zero.
        super(owner, title, modal, true, false);
        m_bADLogonRequired = RxSettings.getGN( 21, 0) > 0;
        m_bADSLLRequired = RxSettings.getGN( 24,0) > 0;
        createUI(getContentPane(), serverProxy, modal, passreq, title, error, cancan, swipereq, 
                false, false);
        // pack sizes the dialog from the preferred sizes fixed in createUI, and resizing is then
        // turned off.
        pack();
        setResizable(false);
    }
    
    /**
     * Works like the first constructor, but ruinapp turns on approval mode, the evaluation options
     * are read, and nested-group support is read only here.
     */
    public LoginDialog(Frame owner, IResourceProxy serverProxy, boolean modal, boolean passreq, String title, String error, boolean cancan, boolean swipereq, boolean ruinapp)
    { 
        super(owner, title, modal, true, false);
        m_Approval = ruinapp;
        // Each evaluation option is on when its setting is above zero; all of them must be known
        // before createUI decides which evaluation rows to build.
        m_FreeEvaluate = (RxSettings.getGN( 304,0) > 0);
        m_GradeEvaluate = (RxSettings.getGN( 303,0) > 0);
        m_EnforceEvaluate = (RxSettings.getGN( 305,0) > 0);
		m_bADLogonRequired = RxSettings.getGN( 21,0) > 0;
		m_bADSLLRequired = RxSettings.getGN( 24,0) > 0;
		m_bADUseNestedGroups = RxSettings.getGN( 25,0)>0;
        createUI(getContentPane(), serverProxy, modal, passreq, title, error, cancan, swipereq, 
                false, false);
        pack();
        setResizable(false);
    }

    /**
     * Builds no widgets. A caller must call createUI before showing the dialog or calling
     * clearUsername, clearPassword or setUsernameFocus, which use fields that are null until then.
     */
    public LoginDialog(Frame owner)
    {
        super(owner, "Romexis", false, true, false);
        m_bADLogonRequired = RxSettings.getGN( 21,0) > 0;
        m_bADSLLRequired = RxSettings.getGN( 24,0) > 0;
    }
    
    /**
     * Returns any free-text that the user entered for use as an evaluation. This method
     * returns null if the user decided not to enter an evaluation.
     */
    public String getEvaluationString()
    {
        return m_FreeEvaluation;
    }
    
	/**
	 * Turns off domain logon after construction: getUsername then no longer appends a domain, and
	 * the domain row is hidden if it was built.
	 */
	public void disableADLogonRequired() {
		m_bADLogonRequired = false;
		if (m_DomainsCombo != null && m_domainLabel != null) {
			m_DomainsCombo.setVisible(false);
			m_domainLabel.setVisible(false);
		}
    }
    /**
     * Returns any numeric grade that the user entered for use as an evaluation. This method
     * returns -1 if the user decided not to enter an evaluation.
     */
    public int getEvaluationInt()
    {
        return m_GradeEvaluation;
    }

    /**
     * Adds the selected domain for AD logon. With user name u1 and entry d1 selected at index 2,
     * the result is u1@d1; index 0, or -1 when nothing is selected, leaves u1 unchanged.
     */
    public String getUsername()
    {
    	String user = m_UserName;
    	
    	if( m_bADLogonRequired && m_DomainsCombo != null )
    	{
    		int nSel = m_DomainsCombo.getSelectedIndex();
    		if( nSel>0 ) 
    			user += "@" + m_DomainsCombo.getSelectedItem();
    	}    	

    	RxLogWriter.LOG.debug("Username : " + user);   	
        return user;
    }
    
    public String getPassword()
    {
        return m_Password;
    }
    
    /**
     * Requires createUI. It resets both the widget and the stored value, so getApproval reads the
     * field again after the next session.
     */
    public void clearPassword()
    {
        m_PasswordField.setText("");
        m_Password = null;
    }
    
    /**
     * Also sets the text colour back to black, undoing the white used to hide swipe data, and
     * resets the swipe row boundaries to {0}.
     */
    public void clearUsername()
    {
        // Reset widget
        m_RowPos = new int[]{ 0 };
        m_UserNameField.setText("");
        m_UserNameField.setForeground(Color.BLACK);
        m_IsSwipe = false;
        m_UserName = null;
    }

    public void setUsernameFocus()
    {
        m_UserNameField.requestFocusInWindow();
    }

    /**
     * Builds the whole dialog into container and wires its listeners, storing the parameters in
     * fields that later methods reuse. inGlassPane makes the components see-through, and
     * showChangePwd adds a change-password button in login mode. Calling it again creates new
     * widgets and points those fields at them.
     */
    public void createUI(final Container container, IResourceProxy serverProxy,
        boolean modal, boolean passreq, String title, String error, boolean cancan, 
        boolean swipereq, boolean inGlassPane, boolean showChangePwd)
    {
    	if ( m_Approval ) {
    		setHelpText( "-" );
    	}
    	
        // Save initial parameters for reuse later on
        m_ResourceProxy = serverProxy;
        m_Title = title;
        m_Error = error;
        m_PasswordRequired = passreq;
        m_SwipeRequired = swipereq;
        
        m_SwipeCardSettings = new SwipeCardSettings(); 
        m_IsSwipe = false;
        
        // We disable pasting of login details for both modes of operation

        short nDispUNChars = 25;
        // With a password the user name is plain text; without one the user name is the only
        // secret and uses a masked field. Both variants ignore paste.
        if (m_PasswordRequired)
        {
			// The combo must exist before the password branch below adds it to the domain row.
			if( m_bADLogonRequired )
				m_DomainsCombo = createDomainComboBox();

            m_UserNameFieldNP = new JTextFieldNP(nDispUNChars);
            m_UserNameField = m_UserNameFieldNP;
        }
        else
        {
            m_UserNameFieldNPP = new JPasswordFieldNP(nDispUNChars);
            m_UserNameField = m_UserNameFieldNPP;
        }
        m_PasswordField = new JPasswordFieldNP((short)25);
        
        // Create container to put components into
        m_Container = new JPanel();
        m_Container.setLayout(new BoxLayout(m_Container, BoxLayout.Y_AXIS));
        m_InfoTextLabel = new JLabel();
        m_Container.add( m_InfoTextLabel );

        // Setup User-name (or swipe info) now
        JPanel swipepanel1 = createHorizontalBox();
        JLabel swipe1Label = new JLabel(ResResource.L_USERNAME);
        swipepanel1.setOpaque(false);
        swipe1Label.setOpaque(false);
        swipe1Label.setHorizontalAlignment(SwingConstants.RIGHT);
        swipepanel1.add(swipe1Label);
        swipepanel1.add(PanelFactory.createFillerX()); // Glue
        swipepanel1.add(m_UserNameField);
        
        m_Container.add(swipepanel1);
        // Kept so setUserNameFieldVisible can hide the whole row, label included.
        m_userNamePanel = swipepanel1;
		
		// Enlarge the font and widen the gap after the label
		swipe1Label.setFont( RomexisLookAndFeel.getFont().deriveFont( 14F ) );
		swipe1Label.setBorder( BorderFactory.createEmptyBorder( 8, 0, 0, 8 ) );			
		m_UserNameField.setFont( RomexisLookAndFeel.getFont().deriveFont( 14F ) );
	
        // User-Name components done, Password next (if needed)
        JPanel pswpanel = createHorizontalBox();
        JLabel pswlabel = new JLabel(ResResource.L_PASSWORD);
		pswlabel.setFont( RomexisLookAndFeel.getFont().deriveFont( 14F ) );
		pswlabel.setBorder( BorderFactory.createEmptyBorder( 8, 0, 0, 8 ) );			
		m_PasswordField.setFont( RomexisLookAndFeel.getFont().deriveFont( 14F ) );
		
		JPanel domainPanel = createHorizontalBox();
		
        // The password and domain rows are built only when a password is required; otherwise the
        // password field still exists but is never added to the layout.
        if (m_PasswordRequired)
        {
			m_Container.add( Box.createVerticalStrut(8));
            pswpanel.setOpaque(false);
            pswlabel.setOpaque(false);
            pswlabel.setHorizontalAlignment(SwingConstants.RIGHT);
            pswpanel.add(pswlabel);
            pswpanel.add(PanelFactory.createFillerX()); // Glue
            pswpanel.add(m_PasswordField);
            m_Container.add(pswpanel);
            
            Dimension dl1=null;
            if( m_bADLogonRequired )
            {
            	m_domainLabel = new JLabel( "Domain" );
            	m_domainLabel.setOpaque( false );
            	m_domainLabel.setHorizontalAlignment( SwingConstants.RIGHT );
            	domainPanel.add(m_domainLabel);
            	((JLabel)m_DomainsCombo.getRenderer()).setHorizontalAlignment( SwingConstants.LEFT );  
            	domainPanel.add(m_DomainsCombo);
            	// Runs only after the combo has been filled from m_comboBoxItems, because it
            	// selects an entry by its index in that list.
            	setDefaultADDomain();
            	m_Container.add( Box.createVerticalStrut(8));
            	m_Container.add(domainPanel);
            	m_domainLabel.setFont( RomexisLookAndFeel.getFont().deriveFont( 14F ) );
        		m_domainLabel.setBorder( BorderFactory.createEmptyBorder( 8, 0, 0, 8 ) );			
        		m_DomainsCombo.setFont( RomexisLookAndFeel.getFont().deriveFont( 14F ) );
            	dl1 = m_domainLabel.getPreferredSize();
            }
            // Check if label translations have different widths
            Dimension pl = pswlabel.getPreferredSize();
            Dimension sl1 = swipe1Label.getPreferredSize();
            int w = Math.max((int)pl.getWidth(), (int)sl1.getWidth());
            if( m_bADLogonRequired )
            	w = Math.max(w,(int)dl1.getWidth());            	
            pl = new Dimension(w, (int)pl.getHeight());
            sl1 = new Dimension(w, (int)sl1.getHeight());
            pswlabel.setPreferredSize(pl);
            pswlabel.setMinimumSize(pl);
            pswlabel.setMaximumSize(pl);
            swipe1Label.setPreferredSize(sl1);
            swipe1Label.setMinimumSize(sl1);
            swipe1Label.setMaximumSize(sl1);
            if( m_bADLogonRequired ) {
            	dl1 = new Dimension(w, (int)dl1.getHeight());
            	m_domainLabel.setPreferredSize(pl);
            	m_domainLabel.setMinimumSize(pl);
            	m_domainLabel.setMaximumSize(pl);            	
            }
        }

        m_OuterContainer = new JPanel();
        m_OuterContainer.setAlignmentX(0.5f);
        m_OuterContainer.setAlignmentY(0.5f);
        m_OuterContainer.setLayout(new BoxLayout(m_OuterContainer,BoxLayout.Y_AXIS));
        
        // Dynamically create our little titled border that helps the user
        TitledBorder bt;
        // A required swipe takes precedence over a required password when the help text is chosen;
        // the titled border itself is shown only in approval mode.
        if (m_SwipeRequired)
        {
            bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP_SWIPE);
            setHelpText( ResResource.L_LOGIN_HELP_SWIPE );
        }
        else if (m_PasswordRequired)
        {
            bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP);
            setHelpText( ResResource.L_LOGIN_HELP );
        }
        else
        {
            bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP_NOPW);
            setHelpText( ResResource.L_LOGIN_HELP_NOPW );
        }
        
        if ( m_Approval ) {
    		m_Container.setBorder( bt );
    	} 

        // Swipe-Error label
        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel tpane = new JPanel();
        tpane.setLayout(new BoxLayout(tpane, BoxLayout.Y_AXIS));
        // The label starts with spaces so it already takes up a line of height before any swipe
        // error is shown.
        m_SwipeError = new JLabel("  ", SwingConstants.CENTER);
        tpane.add(m_SwipeError);
        tpane.add(m_Container);
        
        JPanel loginPane; // Forward declaration - defined in the else { ... } below!
        
        if ( m_Approval ) {
        	m_EvaluationPanel = new JPanel();
	        m_EvaluationPanel.setLayout(new BoxLayout(m_EvaluationPanel, BoxLayout.Y_AXIS));
        	
    		m_EvaluationPanel.setBorder( BorderFactory.createTitledBorder( "Evaluation" ) );
    		boolean addeval = false;
    		
    		if ( m_GradeEvaluate ) {

    			JPanel grade = createHorizontalBox();
				m_GradeComboBox = new JComboBox<String>();
				// Index 0 is the Choose entry, so subtracting one maps it to -1 (no grade) and
				// maps the first configured grade to 0.
				m_GradeComboBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						m_GradeEvaluation = m_GradeComboBox.getSelectedIndex() - 1;
					}
				});
				m_GradeComboBox.addItem("Choose");
				{
					// Up to ten grade labels come from consecutive settings. Blank or missing ones
					// are skipped, so the combo index counts only the grades that are configured.
					int gkeys[] = { 311, 312, 313, 314, 315, 316, 317, 318, 319, 320 };
					for (int key : gkeys) {
						String g = RxSettings.getGS(key, "");
						if (g != null && g.trim().length() > 0)
							m_GradeComboBox.addItem(new String(g));
					}
				}
				// The grade row appears only when at least one grade besides Choose was
				// configured.
				if ( m_GradeComboBox.getItemCount() > 1 ) {
					grade.add( new JLabel( "Grade:" ) );
					grade.add( Box.createHorizontalStrut( 2 ));
					grade.add(m_GradeComboBox);
		    		m_EvaluationPanel.add(grade);
		    		addeval = true;
				}	
    		}

    		if ( m_FreeEvaluate ) {
    			
    			JPanel fgrade = createHorizontalBox();
    			fgrade.add( new JLabel( "Free Evaluation:" ) );
    			fgrade.add( Box.createHorizontalStrut( 2 ));
    			m_FreeEvalTextField = new JTextField( 20 );
    			// Every edit copies the whole text into m_FreeEvaluation, so the value is null
    			// only until the first edit after getSwipeAndPassword resets it.
    			m_FreeEvalTextField.getDocument().addDocumentListener( new DocumentListener() {
    				public void changedUpdate(DocumentEvent de) {
    					m_FreeEvaluation = m_FreeEvalTextField.getText();
    				}
    				public void removeUpdate(DocumentEvent de) {
    					m_FreeEvaluation = m_FreeEvalTextField.getText();
    				}
    				public void insertUpdate(DocumentEvent de) {
    					m_FreeEvaluation = m_FreeEvalTextField.getText();
    				}
    			});
    			fgrade.add( m_FreeEvalTextField );
    			m_EvaluationPanel.add( fgrade );
	    		addeval = true;
    		}

    		// The panel is added only when it holds a row, but in approval mode m_EvaluationPanel
    		// always exists, so getSwipeAndPassword can toggle it without a null check.
    		if ( addeval ) {
    			m_OuterContainer.add(m_EvaluationPanel);
    		}

    		m_OuterContainer.add(tpane);
        	container.add(m_OuterContainer);
        	
        	// Add the OK, Cancel panel.
        	addOkCancelPanel();
        	
        	if ( !cancan ) {
        		m_ButtonCancel.setVisible( false );
        	}
        	
        } else {
            
        	m_OuterContainer.add(tpane);
            container.add(m_OuterContainer);
            
             // Transparent
            m_Container.setOpaque(false);
            m_OuterContainer.setOpaque(false);
            tabbedPane.setOpaque(false);
            tpane.setOpaque(false);

            // In login mode the title passed in is applied here; approval mode keeps the title
            // given to the superclass constructor.
            super.setTitle(m_Title);
            
            loginPane = new JPanel();
        	
	        if (m_PasswordRequired)
	        {
				// A login button panel narrower than 212 pixels gets that width as its minimum.
				final int minWidth = 212; // At least 212 pixels wide
				loginPane = createLoginButtonPanel(showChangePwd);
				if (loginPane.getPreferredSize().width < minWidth)
				{
					loginPane.setMinimumSize(new Dimension(minWidth, loginPane.getPreferredSize().height));
				}
	            addPanel(loginPane, container);
	        }
	        else
	        {
	            loginPane = createOkCancelPanel();
	            addPanel(loginPane, container);
	        }
	
	        if (container instanceof JPanel)
	        {
	            ((JPanel)container).setOpaque(false);
	        }
	
	        if (inGlassPane)
	        {
	            // Components whose background is exactly this colour, or equals
	            // FadeBoxPanel.m_TextColor, keep their opacity; all others become see-through.
	            makeTransparent(container, new Color(195, 207, 230));
	        }

            // m_ButtonCancel may be null here, because the login button panel builds only an OK
            // button.
            if (cancan == false && m_ButtonCancel != null) {
    	        m_ButtonCancel.setVisible(false); // Cant cancel
            }
        }
        
        // Add 16 pixels of space at bottom of panel.
        m_Container.add(Box.createVerticalStrut(16));

        // Moves the cursor to the user name field each time the dialog is shown.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent ce) {
            	m_UserNameField.requestFocus();
            }
        });
        
        // Perform dynamic updates to the user name state, i.e. for swipe.
        m_UserNameField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                // Check if it is is likely a swipe, if we have not yet enabled swipe
                
                if (!m_IsSwipe)   {
                	// Once the input counts as a swipe, the flag stays set until clearUsername or
                	// a non-swipe Enter resets it, so later text is not tested again.
                	if( LoginUtils.isSwipeUserName( m_UserNameField.getText() ) )
                	{
                		m_IsSwipe = true;
                		// Hide the swipe data in the field
                		SwingUtilities.invokeLater(new Runnable() {
                			public void run() {
                				m_UserNameField.setForeground(Color.WHITE);
                				}
                		});
                	}
                }
                
                // A swipe is required but the input is not a swipe
                if (m_UserNameField.getText().length() > 0)
                {
                    // When a swipe is required, every keystroke of non-swipe input shows the
                    // error. Clearing the field fires this listener again with empty text, which
                    // the length check lets through.
                    if (m_SwipeRequired && !m_IsSwipe)
                    {
						JOptionPane.showMessageDialog(
							container, 
							"To authorize you must use a valid swipe card.", 
							"Swipe Card Input Required", 
							JOptionPane.ERROR_MESSAGE);

                        // Deferred because Swing does not allow a document to be changed from
                        // inside its own change notification, and setText here would throw
                        // IllegalStateException. When cancelling is allowed, the dialog closes
                        // instead of clearing the field.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run()
                            {           
                                if (cancan)
                                {
                                    onCancel();
                                }
                                else
                                {
                                    m_UserNameField.setText("");
                                }
                            }
                        });
                    }
                }
            }
            public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
            public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        });

        // Pressing enter in the user name field either moves on to the password (or confirms),
        // or the swipe-card data is captured and parsed after a short delay.
        m_UserNameField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Each Enter press appends the current text length. A swipe whose rows end at
                // lengths 12 and 30 leaves {0, 12, 30}, the boundaries SwipeCardSettings uses to
                // cut out the user name and password.
                int i = m_RowPos.length;
                int[] tpos = new int[i + 1];
                int j;
                
                for (j = 0; j < i; j++)
                {
                    tpos[j] = m_RowPos[j];
                }
                tpos[j] = m_UserNameField.getText().length();
                m_RowPos = tpos;

                // For typed input, Enter moves to the password field, or confirms at once when no
                // password is needed.
                if (!LoginUtils.isSwipeUserName( m_UserNameField.getText()))
                {
                    m_IsSwipe = false;
                    m_SwipeError.setText(" ");
                    if (m_PasswordRequired)
                    {
                        m_PasswordField.requestFocus();
                    }
                    else
                    {
                        onOK();
                    }
                }
                else
                {
                    m_IsSwipe = true;
                    // Each Enter during a swipe restarts the delay, so parsing starts 500 ms after
                    // the last row arrives.
                    if (m_TimerOn)
                    {
                        m_Timer.stop();
                        m_TimerOn = false;
                    }
                    if (!m_TimerOn)
                    {
                        m_TimerOn = true;
                        Action switchFocus = new AbstractAction() {
							private static final long serialVersionUID = 1L;
							@Override
							public void actionPerformed(ActionEvent e) {

                                // Stopped at once so the action runs only a single time.
                                m_Timer.stop();
                                
                                String tName = m_SwipeCardSettings.extractUserName(m_UserNameField.getText(), m_RowPos);
                                
                                // A user name that is too short clears the field and shows the
                                // swipe error, so the card can be swiped again.
                                if (m_SwipeCardSettings.isUserNameTooShort(tName))
                                {
                                    clearUsername();
                                    m_TimerOn = false;
                                    m_SwipeError.setText(ResResource.T_ERR_SWIPE);
                                }
                                else // User-name was okay, now we check password is valid if we need it.
                                {
                                    m_SwipeError.setText(" ");
                                    if (m_PasswordRequired)
                                    {
                                        String tPassword = m_SwipeCardSettings.extractPassword(m_UserNameField.getText(), m_RowPos);
                                        // If the card holds no usable password the user types it
                                        // in; otherwise it is placed in the field, where onOK
                                        // reads it.
                                        if (m_SwipeCardSettings.isPasswordTooShort(tPassword))
                                        {
                                            m_PasswordField.requestFocus();
                                        }
                                        else
                                        {
                                            // Password is valid so we fill it in
                                            m_PasswordField.setText(tPassword);
                                            // Now press OK for the user.
                                            onOK();
                                        }
                                    } 
                                    else // (Only need user-name)
                                    {
                                        // Attempt to log the user in
                                        onOK();
                                    }
                                } 
                            }
                        };
                        
                        // Wait for the rest of the swipe input before parsing it
                        m_Timer = new Timer(500, switchFocus);
                        // The 500 ms wait gives the reader time to deliver the remaining rows
                        // before the text is parsed.
                        m_Timer.start();
                    }
                }
            }
        });
        
        // Pressing enter in the password field confirms the input
        m_PasswordField.addActionListener(new ActionListener() {
            // onOK reads both fields, so Enter here confirms whatever is in them.
            public void actionPerformed(ActionEvent e) {
                
                onOK();
            }
        });
    }
    
	protected JComboBox<String> createDomainComboBox() {

		// The list is kept in m_comboBoxItems so setDefaultADDomain can search it by index.
		m_comboBoxItems = LoginUtils.getDomains();
		JComboBox<String> combo = new JComboBox<String>(m_comboBoxItems);
		return combo;
	}

	protected void setDefaultADDomain() {
		// On Windows with more than one domain, the entry equal to the lower-cased USERDNSDOMAIN
		// environment value is preselected. The match is exact, so an entry with upper-case
		// letters is never chosen, and without a match the selection stays unchanged.
		if (RxTools.isWindowsOS() && m_comboBoxItems.size() > 1) {
			String userDomain = System.getenv("USERDNSDOMAIN");
			if (userDomain != null) {
				userDomain = userDomain.toLowerCase();
				int nSel = -1;
				for (String cbdomain : m_comboBoxItems) {
					nSel++;
					if (cbdomain.equals(userDomain)) {
						m_DomainsCombo.setSelectedIndex(nSel);
						break;
					}
				}
			}
		}
		validate();
	}

    /**
     * Create the defacto OK button and add the additional "Change
     * Password..." button if required
     */
    protected JPanel createLoginButtonPanel(boolean showChangePwd)
    {
        // buttons[0] is taken as the OK button; checkMinWidth is applied to the array before it is
        // laid out.
        JComponent[] buttons = createOkButton();
        LayoutTools.checkMinWidth(buttons);
        
        Action actionChangePassword = new AbstractAction(RxText.L_CHANGE_PWD) {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) { onChangePassword(); }
		};
        
        JButton buttonChangePwd = new JButton(actionChangePassword);
        buttonChangePwd.setAlignmentX(0f);
        
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    	        
        // For AD logon the change-password button is left out even when it is requested.
        if (showChangePwd && !m_bADLogonRequired) {
	        panel.add(buttonChangePwd);
	        panel.add(Box.createHorizontalStrut(14));
        }
        
        panel.add(Box.createHorizontalGlue());
        panel.add(PanelFactory.createFillerX()); // Glue
        panel.add(buttons[0]); // OK
        
        return panel;
    }
    
    
    /** recursivley make components transparent - to blend into the glass panel */
    private void makeTransparent(Container container, Color not)
    {
        // Walks the whole tree depth first: every JComponent whose background differs from both
        // kept colours loses its opacity, its labels take the fade text colour, and every
        // Container is descended into whether or not it changed.
        int cc = container.getComponentCount();
        
        for (int i = 0; i < cc; i++)
        {
            Component c = container.getComponent(i);
            if (c instanceof JComponent)
            {
                Color bg = ((JComponent) c).getBackground();
                if ((  bg.getRed()  != not.getRed() || 
                       bg.getGreen()!= not.getGreen() ||
                       bg.getBlue()!= not.getBlue()
                    ) && 
                        !bg.equals(FadeBoxPanel.m_TextColor)                            
                    )
                {
                    ((JComponent) c).setOpaque(false);
                    if (c instanceof JLabel)
                    {
                        ((JLabel) c).setForeground(FadeBoxPanel.m_TextColor);
                    }
                }
            }
            if (c instanceof Container)
            {
                makeTransparent((Container)c, not);
            }
        }
    }
    
    /**
     * Walks up to the root of the component tree and casts it to Frame. A root that is not a Frame
     * throws ClassCastException, so p must sit inside a Frame.
     */
    private static final Frame getFrame(Component p)
    {
        Component t = p;
        
        while (t.getParent() != null)
        {
            t = t.getParent();
        }
        return (Frame)t;
    }
    
    /**
     * A dialog is placed by setLocationRelativeTo; any other window is centred by hand. A
     * component 800 wide at screen x 100 and a window 300 wide give x = (800 - 300) / 2 + 100 =
     * 350.
     */
    public static void centerOnComponent(final Component c, final Window w)
    {   
        // RxDialog make this cleaner using setLocationRelativeTo
        if (w instanceof RxDialog)
        {
            ((RxDialog)w).setLocationRelativeTo(c);
        }
        else
        {
            Dimension wnddim = w.getSize();
            int x = (c.getWidth() - wnddim.width) / 2 + c.getLocationOnScreen().x;
            int y = (c.getHeight() - wnddim.height) / 2 + c.getLocationOnScreen().y;
            w.setLocation(x, y);
        }
    }
    /**
     * Handle background reset of state before displaying the dialog to the user 
     * for data entry.
     * @param c Parent component
     * @param title Caption to use
     */
    private void getSwipeAndPassword(Component c, String title)
    {
        // Set title
        if (!m_Approval) {
        	// Approval mode keeps the constructor title.
        	setTitle( title );
        }
        
        // Always blank the username and password to the user to ensure privacy
        clearUsername();
        clearPassword();
        
        // Reset combo box
        if ( m_GradeComboBox != null ) {
            m_GradeComboBox.setSelectedIndex( 0 );
        }
        
        // Clear out any evaluation text that we have
        if ( m_FreeEvalTextField != null ) {
            // Clearing the field fires its document listener, which sets m_FreeEvaluation to an
            // empty string. The reset to null further down must come after this step to take
            // effect.
            m_FreeEvalTextField.setText( "" );
        }

        // Hide / show the evaluation panel
        if ( m_Approval ) {
        	// The panel is shown when the caller asked for evaluation or the setting enforces it;
        	// the outer approval check ensures m_EvaluationPanel exists.
        	if ( m_MustEvaluate || m_EnforceEvaluate ) {
        		m_EvaluationPanel.setVisible( true );
        	} else {
        		m_EvaluationPanel.setVisible( false );
        	}
        }
        
        // Free User Evaluation
        m_FreeEvaluation = null; 

        // Grade Evaluation
        m_GradeEvaluation = -1;
    	
        // Reset widget state
        m_SwipeError.setText(" ");
        m_TimerOn = false;
        // Cleared so that only a cancel during this session suppresses the error message in
        // getApproval.
        m_WasCancelled = false;
        
        // The dialog is centred over the top-level frame, not over c itself, and setVisible blocks
        // here while the dialog is modal.
        centerOnComponent(getFrame(c), this);
        pack();
        setVisible(true);
    }
    /**
     * Display modal dialog, when the user has entered their details this method will
     * returns a valid user object on having resolved their credentials against the 
     * server, or <code>null</code>
     */
    public CUser getApproval( Component c, boolean mustevaluate )
    {
    	// The value persists for later calls, since getApproval(Component) does not reset it.
    	m_MustEvaluate = mustevaluate;
        return getApproval( c );
    }
    
    /**
     * After the dialog closes, values left null by the closing path are read from the widgets.
     * After onChangePassword, the password comes straight from the field without the processing
     * onOK applies.
     */
    public CUser getApproval(Component c)
    {        
        getSwipeAndPassword(c, m_Title); // Get the components of the swipe and password fields
        if (m_UserName == null) {
        	m_UserName = m_UserNameField.getText();
        }
        
        if (m_Password == null) {
            m_Password= new String(m_PasswordField.getPassword());  
        }
		
        if (m_UserName == null) {
        	return null; // no username!
        }
        try
        {        	
        	// The entered credentials go into a User, and LoginUtils.login checks them using the
        	// logon-mode flags; its result is returned unchanged.
        	User user = new User(); 
        	user.setUsername(m_UserName);
        	user.setPassword(m_Password);
        	final CUser validateUser = LoginUtils.login(m_ResourceProxy, null, 
        			m_PasswordRequired, user, m_bADLogonRequired, true, 
        			m_bADSLLRequired, m_bADUseNestedGroups);      	
            return validateUser;
        }
        catch (IncorrectUserException e)
        {
            // A login failure after a cancel stays silent; otherwise the message joins m_Error
            // with the exception text.
            if (m_WasCancelled == false)
            {
				JOptionPane.showMessageDialog(getFrame(c), m_Error + ": " + e.getMessage(), m_Title, JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
        catch (Exception e)
        {
        	// Any other failure is logged and reaches the caller only as null.
        	RxLogWriter.LOG.catching(e);
            return null;
        }
    }
    public boolean isSwipe()
    {
        return m_IsSwipe;
    }
	@Override
	protected int getHelpCode()
	{
		return 0;
	}
    /** 
     * User has decided to cancel getting approval
     */
    @Override
    public void onCancel() // Cancel out of the userid eval
    {
        // Forget user name
        m_UserNameField.setText("");
		// An empty name rather than null, so getApproval does not refill it from the field.
		m_UserName = "";
        m_WasCancelled = true;
        setVisible(false);
    }
    /** 
     * User has confirmed the input
     */
    @Override
	public void onOK()
    {
        m_WasCancelled = false;
        // A blocked modal caller resumes only after this handler returns, so the values set below
        // are in place when getApproval reads them.
        setVisible(false);

		m_UserName = m_UserNameField.getText();
		// The raw text goes through getADSafeUsername before the swipe check. Swipe data is then
		// cut down to the user name using the row positions recorded by the Enter handler.
		m_UserName = LoginUtils.getADSafeUsername(m_UserName);
		m_Password = new String(m_PasswordField.getPassword());
		
        // If the input is swipe data, parse the user-name out of it
        if (LoginUtils.isSwipeUserName(m_UserName))
        {
			m_UserName = m_SwipeCardSettings.extractUserName(m_UserName, m_RowPos);
        }
    }
	
	/**
	 * Hide the dialog and keep the entered user name for the change-password interface.
	 */
	public void onChangePassword()
	{
        // Reset interface
        m_WasCancelled = false;
        // The password is not stored here, so getApproval reads it from the password field.
        setVisible(false);
		
		m_UserName = m_UserNameField.getText();
	}

    /**
     * Set visible state of the UserCode panel 
     * @param isVisible if UserCode panel must be shown
     */
	public void setUserNameFieldVisible( final boolean isVisible )
	{
		// Hides the label and the field together as one row.
		m_userNamePanel.setVisible( isVisible );
	}

    /**
     * Set text on info label
     * @param text to be shown
     */
	public void setInfoText( final String text )
	{
		// The info label sits above the user name row and stays empty until this is called.
		m_InfoTextLabel.setText(text);
	}
}
