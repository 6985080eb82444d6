/*
 * Shows a modal dialog that lists Active Directory groups in a table and reports the chosen group
 * name to registered IAddADGroup listeners. The constructor builds the table through an ADGroups
 * object, then starts a background thread that resolves the user's principal, finds an AD host for
 * its domain, authenticates, and reads every group with its OU into CADGroup entries. That list is
 * handed to the table on the event thread. When ADGroups signals a selection, the name is stored,
 * listeners are notified, and getSelectedADName returns it from then on.
 */
package vallanix.admin.resource;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import belsatec.adgroups.ADChangeEvent;
import belsatec.adgroups.ADGroups;
import belsatec.adgroups.IADChangeListener;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.LDAPQuery;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.ADGroup;
import solmetra.types.CADGroup;

public class ADGroupDlg extends RxDialog implements IADChangeListener {

  private static final long serialVersionUID = 1L;

  /**
   * Stays null until a group query completes; every early return in GetLDAPGroups leaves it null,
   * and the table is then not filled.
   */
  private LinkedList<CADGroup> m_LDAPGroups;
  private ADGroups m_ADGroups;
  private Dimension m_TableSize = new Dimension(800, 600);
  /**
   * Empty until ADGroups reports a selection with event id 201.
   */
  private String m_ADNameSelected = "";
  protected EventListenerList m_EventListeners = new EventListenerList();
  private boolean m_bADSLLRequired = false;
  
  public ADGroupDlg(Dialog frameParent, Object listener) {
    super(frameParent, AdmText.L_BROWSE_AD_GROUPS, true, true, false);

    // setting 24: use a secure (SSL) connection to AD
    m_bADSLLRequired = (RxSettings.getGN(24, 0) > 0);
    
    // Created before create_GUI because the table panel is obtained from this object.
    m_ADGroups = new ADGroups(m_TableSize);
    m_ADGroups.addADChangeListener(this);
    // The listener argument must implement IAddADGroup, or this cast throws ClassCastException.
    addADNameListener((IAddADGroup) listener);
    create_GUI();
    setLocationRelativeTo(frameParent);
    final ProgressMonitor pm = new ProgressMonitor(this, "Fetching AD Groups", "", 0, 100);
    pm.setMillisToPopup(200);
    pm.setMillisToDecideToPopup(0);
    pm.setProgress(0);
    // The query runs off the event thread; only the table update and closing the monitor are
    // posted back with invokeLater, so the monitor closes whether the query succeeded or returned
    // early.
    new Thread(() -> {
      GetLDAPGroups();
      SwingUtilities.invokeLater(() -> {
        if (m_LDAPGroups != null)
          m_ADGroups.setCases(m_LDAPGroups);
        pm.close();
      });
    }).start();
    pack();
  }

  public ADGroups getADGroupsObject() {
    return m_ADGroups;
  }

  public String getSelectedADName() {
    return m_ADNameSelected;
  }



  private void create_GUI() {
    JPanel contentPane = (JPanel) getContentPane();
    JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    basePanel.setBorder(BorderFactory.createEmptyBorder(10, 40, 10, 10));
    JPanel sp = createADGroupPanel();
    basePanel.add(sp);
    contentPane.add(basePanel);
    addOkCancelPanel();
    pack();
  }
  


  /**
   * Every failure shows an error dialog and returns, leaving m_LDAPGroups as it was.
   */
  private void GetLDAPGroups() {
    boolean bIsDomainUser = true;
    String password = "";
    // A non-null ticket principal means the user is already signed on to the domain, so no name or
    // password is asked for.
    String principalName = LDAPQuery.GetTicketPrincipalName();
    if (principalName == null) {
      bIsDomainUser = false;
      final JPanel usrpanel = new JPanel();
      // Create a label to display text
      JLabel labelUsr = new JLabel("Give AD principal:");
      // Create a text field
      JTextField usr = new JTextField(20);
      JLabel labelPW = new JLabel("Enter a password:");
      // Create a text field used to enter passwords
      JPasswordField pass = new JPasswordField(20);
      usrpanel.add(labelUsr);
      usrpanel.add(usr);
      usrpanel.add(labelPW);
      usrpanel.add(pass);
      final String[] options = { "OK", "Cancel" };
      final int option = JOptionPane.showOptionDialog(null, usrpanel, "Authenticate AD User ",
          JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE, null, options,
          options[0]);
      // OK_OPTION is 0, the index of the first custom option "OK"; Cancel or closing the dialog
      // leaves principalName null and ends on the error below.
      if (option == JOptionPane.OK_OPTION) {
        password = new String(pass.getPassword());
        final String userName = usr.getText();
        principalName = userName;
      }
      if (principalName == null) {
        JOptionPane.showMessageDialog(null,
            "FAILED: No princiaplName",
            "Authentication", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    final StringTokenizer token = new StringTokenizer(principalName, "@");
    String userDnsDomain = "";
    String userName = "";
    if (token.countTokens() > 1)
      userName = token.nextToken();
    userDnsDomain = token.nextToken();
    // Lowercased before it is used as the key into the domain map built below.
    userDnsDomain = userDnsDomain.toLowerCase();
    // settings 23 and 22: configured AD DNS domains and host names
    final String dnsDomains = RxSettings.getGS(23, "");
    final String hostnames = RxSettings.getGS(22, "");
    // check if there is something in hostnames or dnsDomain
    if (hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty()) {
      JOptionPane.showMessageDialog(null,
          "FAILED: (GetLDAPGroup) Could not find any domains or AD server names in DATABASE",
          "AD domains/servers",
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    final Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
    if (map == null) {
      JOptionPane.showMessageDialog(null,
          "FAIL: Could not get map of hostnames for AD domains!",
          "AD Configuration Problem",
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    String hostname = null;

    ArrayList<String> tempList = null;
    tempList = map.get(userDnsDomain);
    if (tempList != null) {
      // With SSL required, hosts are tried in order and the loop breaks on the first one whose
      // certificate is found; without SSL nothing breaks the loop, so hostname ends as the last
      // listed host. If the domain has no entry, hostname stays null.
      for (final String value : tempList) {
        hostname = value;
        if (hostname == null) {
          JOptionPane.showMessageDialog(null,
              "FAIL: Could not get hostname for user's AD domain!",
              "AD Configuration Problem",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (m_bADSLLRequired) {
          final boolean bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
          // without a certificate, move on to the next configured host
          if (!bSSLCertificationFound) {
            RxLogWriter.LOG.debug("SSL cert not found!");
            JOptionPane.showMessageDialog(null,
                "FAIL: SLL cert not found!",
                "AD Configuration Problem/Server(s) down?",
                JOptionPane.ERROR_MESSAGE);
            continue;
          } else {
            break;
          }
        }
      }
    }
    final LDAPQuery lDap = new LDAPQuery(hostname, principalName, m_bADSLLRequired);
    boolean bAuth = false;
    if (bIsDomainUser)
      bAuth = lDap.AuthSignedOnUserForLDAP(userName);
    else {
      // Authenticate the user
      bAuth = lDap.AuthNonSignedOnUser(userName, password);
    }

    // A failed first attempt gets one retry: with SSL the certificate is fetched again with the
    // flag set to true, then the same authentication method is called once more on the same
    // LDAPQuery.
    if (!bAuth) {
      if (m_bADSLLRequired) {
        final boolean bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);
        if (!bSSLCertificationFound) {
          RxLogWriter.LOG.debug("SSL cert not found!");
          JOptionPane.showMessageDialog(null,
              "FAIL: SLL cert not found!",
              "AD Configuration Problem/Server(s) down?",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
      }

      if (bIsDomainUser) {
        bAuth = lDap.AuthSignedOnUserForLDAP(userName);
        if (!bAuth) {
          RxLogWriter.LOG.debug("Could not authenticate SSO user!");
          JOptionPane.showMessageDialog(null,
              "FAIL: Could not authenticate SSO user!",
              "AD Configuration Problem",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
      } else {
        bAuth = lDap.AuthNonSignedOnUser(userName, password);
        if (!bAuth) {
          RxLogWriter.LOG.debug("Could not authenticate non-signed user!");
          JOptionPane.showMessageDialog(null,
              "FAIL: Could not authenticate non-signed user!",
              "AD Configuration Problem",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
    }

    final boolean bRet = lDap.CreateContext();
    if (!bRet) {
      RxLogWriter.LOG.debug("Could not create LDAP context even user is authenticated!");
      JOptionPane.showMessageDialog(null,
          "FAIL: Could not create LDAP context even user is authenticated!!",
          "AD Configuration Problem",
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    RxLogWriter.LOG.debug("Get all AD Groups in all OUs");
    RxLogWriter.LOG.debug("==========================");
    // A result above 1 ends the query with no group list; 0 and 1 go on to read the lists.
    int nRet = lDap.getOUUnits();
    if (nRet > 1) {
      return;
    }

    // The two lists are read in step, pairing the nth group name with the nth OU string, so
    // m_ListGroupQuery must have at least as many entries as m_ListGroup.
    ListIterator<String> listGr = lDap.m_ListGroup.listIterator();
    ListIterator<String> listGRQ = lDap.m_ListGroupQuery.listIterator();
    CADGroup cadgroup = null;

    // A fresh list is built on each query that gets this far.
    m_LDAPGroups = new LinkedList<CADGroup>();
    while (listGr.hasNext()) {
      final String strADName = listGr.next().toString();
      String strOUName = listGRQ.next().toString();
      final int nLen = strOUName.length();
      // OU strings longer than 99 characters keep only their first 99; a 150-character OU is cut
      // to 99.
      if (nLen > 99) {
        strOUName = strOUName.substring(0, 99);
      }
      final ADGroup adgroup = new ADGroup();
      adgroup.setAdgroupName(strADName);
      adgroup.setAgOuunit(strOUName);
      // Every entry gets the same ID 1.
      final Integer iUI = Integer.valueOf(1);
      adgroup.setAdgroupID(iUI);
      cadgroup = new CADGroup(adgroup);
      cadgroup.AddLDAPnames(strADName, strOUName);
      m_LDAPGroups.add(cadgroup);
    }
  }
  
  
  
  

  
  @Override
  public void ADChangeActionPerformed(ADChangeEvent event) {
    // Id 1 is only logged; id 201 copies the name ADGroups holds and notifies listeners; other ids
    // are ignored.
    int id = event.getId();
    if (id == 1) {
      RxLogWriter.LOG.debug("(ADGroupDlg) EVENT FROM Login object");
    } else if (id == 201) {
      RxLogWriter.LOG.debug("(ADGroupDlg) EVENT FROM ADGroups object");
      String ADName = m_ADGroups.getADName();
      RxLogWriter.LOG.debug("ADName = " + ADName);
      m_ADNameSelected = ADName;
      fireADNameSelectedEvent(0);

    }
  }





  private JPanel createADGroupPanel() {
    JPanel basePanel = m_ADGroups.createTablePanel();
    return basePanel;
  }

  /**
   * OK only closes the dialog; the chosen name was already stored and announced when it was
   * selected.
   */
  @Override
  protected void onOK() {
    dispose();
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }

  

  /**
   * getListenerList holds class and listener entries alternately; comparing the new listener
   * against all of them skips adding one that is already present.
   */
  public void addADNameListener(IAddADGroup ccl) {
    Object[] listeners = m_EventListeners.getListenerList();
    for (Object o : listeners) {
      if (o.equals(ccl)) {
        RxLogWriter.LOG.debug("ADGroups:IADGroups:already a listener:" + ccl.getClass().getName());
        return;
      }
    }
    m_EventListeners.add(IAddADGroup.class, ccl);
  }

  public void removeADNameListener(IAddADGroup ccl) {
    m_EventListeners.remove(IAddADGroup.class, ccl);
  }

  /**
   * Walks the class/listener pairs from the end, so the last-added listener hears first; the type
   * argument is not used. A Throwable from one listener is logged and stops the remaining ones.
   */
  protected void fireADNameSelectedEvent(int type) {
    try {
      Object[] listeners = m_EventListeners.getListenerList();
      int nLen = listeners.length;
      for (int i = nLen - 2; i >= 0; i -= 2) {
        if (listeners[i] == IAddADGroup.class) {
          ((IAddADGroup) listeners[i + 1]).ADNameSelected();
        }
      }
    } catch (Throwable e) {
      RxLogWriter.LOG.catching(e);
    }
  }
  

}
