/*
 * Provides an admin panel for two certificate sets held by the server: truststore certificates,
 * and keystore entries that each hold a private key and a certificate chain under an alias. Both
 * lists are loaded through the IBaseProxy by onRestore, which setVisible(true) schedules on the
 * Swing event thread. Edits stay local until saved: additions sit in the list models with no
 * database ID, and removals of stored items are queued in deletion lists. onSave then inserts the
 * unsaved items, sends the queued deletions and reports per-entry errors. A dirty flag tracks
 * unsaved edits so that hiding the panel can offer to save them.
 */
package renvitec.admin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.CredentialsPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.CertificateTools;
import ralradex.tools.FileTools;
import ralradex.tools.PermissionException;
import ralradex.tools.RxLogWriter;
import ralradex.tools.SQLExceptionKeystore;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.RomexisKeyStoreAliasException;
import ralradex.types.RomexisKeyStoreDecryptionException;
import ralradex.types.RomexisKeyStoreException;
import ralradex.melmetra.Certificate;

import solmetra.tools.PermissionTokenTool;

public class SecuritySettingsPanel extends RxPanel
{
  Frame                  m_Owner;
  IBaseProxy             m_BaseProxy;

  JComponent[]           m_Panels;
  JPanel                 m_certificatePanel;

  JList<String>           m_TruststoreCertificates;
  JList<String>           m_KeystoreCertificates;

  /**
   * IDs of truststore certificates that exist in the database (ID above zero) and were removed
   * from the list; they are sent in one delete call on save and cleared on save or restore.
   */
  LinkedList<Integer>    m_DeletedCertificates;

  /**
   * Shared by the keystore JList and by the save, restore and alias-uniqueness code.
   */
  protected final KeyStoreCertificateModel m_keystoreCertificateModel = new KeyStoreCertificateModel();
  /**
   * Stored keystore entries removed from the list but not yet deleted on the server; isAliasUnique
   * still counts their aliases.
   */
  protected final List<CKeyStoreEntry>     m_deletedKeyStoreEntries   = new ArrayList<CKeyStoreEntry>();

  /**
   * Set by any add or remove that leaves a pending change; isDirty combines it with the base class
   * flag.
   */
  private boolean        m_isDirty;
  /**
   * Fixed at construction, before createGUI runs, because createCertificatePanel reads it to
   * decide whether the truststore list and its buttons are shown.
   */
  private final boolean  m_AddTruststoreEditPanel;

  /**
   * Static, so the last folder chosen in any file dialog is reused by every instance of this
   * panel.
   */
  private static File    m_initialFolder = null;
  /**
   * Read only while the lists are built, so changing it through setPanelSize after construction
   * does not resize lists that already exist.
   */
  private Dimension      panelSize = new Dimension(500, 150);
  protected static String m_DefaultMediumFontName = "Roboto Medium";

  /**
   * List model for truststore certificates; each row's text comes from CCertificate.toString.
   */
  private class CertificateModel extends AbstractListModel<String>
  {

    private List<CCertificate> certificates;

    public CertificateModel()
    {
      certificates = new LinkedList<CCertificate>();
    }

    public List<CCertificate> getCertificates()
    {
      return certificates;
    }

    public void clearElements()
    {
      this.certificates.clear();
    }

    /**
     * Each incoming Certificate is wrapped in a new CCertificate before it is stored.
     */
    public void addCertificate(Certificate certificate)
    {
      if(certificates==null)
      {
        certificates = new LinkedList<CCertificate>();
      }
      if(certificate!=null)
      {
        certificates.add(new CCertificate(certificate));
          }
      fireIntervalAdded( this, certificates.size()-1, certificates.size() );
    }

    /**
     * Finds the item with indexOf, so removal relies on CCertificate equality; an item not in the
     * list is ignored and no event is fired.
     */
    public void removeCertificate(CCertificate certificate)
    {
      if (certificates == null)
      {
        return;
      }
      int index = certificates.indexOf(certificate);
      if (index < 0)
      {
        return;
      }
      certificates.remove(index);
      fireIntervalRemoved(this, index, index);
    }


    /**
     * Out-of-range indexes, including the -1 that JList.getSelectedIndex returns when nothing is
     * selected, give null instead of throwing.
     */
    public CCertificate getCertificateAt(int index)
    {
      if(certificates==null || index < 0 || index >= certificates.size())
      {
        return null;
      }

      return certificates.get(index);
    }

    @Override
    public int getSize()
    {
      if(certificates==null)
      {
        return 0;
      }

      return certificates.size();
    }

    @Override
    public String getElementAt(int index)
    {
      if(certificates==null)
      {
        return null;
      }
      return this.certificates.get(index).toString();
    }

  }

  /**
   * List model for keystore entries; each row shows the entry's alias.
   */
  protected class KeyStoreCertificateModel extends AbstractListModel<String>
  {

    private final List<CKeyStoreEntry> m_keystoreEntries;

    public KeyStoreCertificateModel()
    {
      m_keystoreEntries = new ArrayList<CKeyStoreEntry>();
    }

    @Override
    public int getSize()
    {
      return m_keystoreEntries.size();
    }
    
    public void clearElements()
    {
      this.m_keystoreEntries.clear();
    }

    @Override
    public String getElementAt(int index)
    {
      return m_keystoreEntries.size() > index ? m_keystoreEntries.get(index).getAlias() : null;
    }

    /**
     * Returns the live backing list rather than a copy, so callers that stream over it see later
     * changes.
     */
    public List<CKeyStoreEntry> getKeystoreEntries()
    {
      return m_keystoreEntries == null ? new ArrayList<CKeyStoreEntry>() : m_keystoreEntries;
    }
      
    /**
     * Null entries are not stored.
     */
    public void addKeyStoreEntry(CKeyStoreEntry entry)
    {
      if (entry != null)
      {
        m_keystoreEntries.add(entry);
      }

      fireIntervalAdded(this, m_keystoreEntries.size() - 1, m_keystoreEntries.size());
    }

    public void removeKeyStoreEntry(CKeyStoreEntry keystoreEntry)
    {
      int index = m_keystoreEntries.indexOf(keystoreEntry);
      if (index < 0)
      {
        return;
      }
      m_keystoreEntries.remove(index);
      fireIntervalRemoved(this, index, index);
    }

    /**
     * Returns null for negative indexes, such as -1 from an empty selection or from
     * locationToIndex on an empty list, and for indexes past the end.
     */
    public CKeyStoreEntry getKeyStoreEntryAt(int index)
    {
      if (index < 0)
      {
        return null;
      }
      return m_keystoreEntries.size() > index ? m_keystoreEntries.get(index) : null;
    }
  }
  
  public SecuritySettingsPanel(Frame owner, IBaseProxy baseProxy, boolean addTruststoreEditPanel)
  {
    super(0, null);
    // Must be assigned before init, since init builds the GUI that reads this flag.
    m_AddTruststoreEditPanel = addTruststoreEditPanel;

    m_Owner = owner;
    m_BaseProxy = baseProxy;
    m_DeletedCertificates = new LinkedList<Integer>();

    init(owner, baseProxy);

  }

  /**
   * Reassigns the owner, proxy and deleted-ID list, then builds the components; the lists stay
   * empty until onRestore loads them.
   */
  protected void init(Frame owner, IBaseProxy baseProxy)
  {
    m_Owner = owner;
    m_BaseProxy = baseProxy;
    m_DeletedCertificates = new LinkedList<Integer>();
    createGUI();

  }

  /**
   * Showing the panel reloads both lists from the server; hiding it with unsaved changes asks
   * whether to save them.
   */
  @Override
  public void setVisible(boolean aFlag)
  {
    if (aFlag)
    {
      Runnable lthread = new Runnable()
      {
        @Override
        public void run()
        {
          onRestore();
        }
      };
      // Deferred with invokeLater so the reload runs on the event thread after the panel has been
      // made visible.
      SwingUtilities.invokeLater(lthread);
    }
    else
    {
      if (this.isDirty())
      {
        // Clearing the flag before the dialog means a No answer removes the changes from the dirty
        // check, while the lists themselves keep the edits until the next restore.
        this.setClean();
        int ret = JOptionPane.showConfirmDialog(this, AdmText.Q_SAVE_SETTINGS, AdmText.L_SSP_SECURITY_SETTINGS,
                                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ret == JOptionPane.YES_OPTION)
        {
          onSave();
        }
      }
    }
    super.setVisible(aFlag);
  }

  /**
   * Stacks the certificate lists, a stretchable filler and the Save/Restore buttons vertically,
   * anchored at the line start.
   */
  private void createGUI()
  {
    JPanel   m_PanelL = new JPanel(new BorderLayout());
    JPanel   m_componentsL = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_componentsL.add(createCertificatePanel());
    // The filler is sized from m_certificatePanel, which createCertificatePanel has just assigned,
    // so this call must come after it.
    m_componentsL.add(customVerticalFiller(m_certificatePanel));
    m_componentsL.add(ButtonPanel());
    m_componentsL.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));      
    m_PanelL.add(m_componentsL, BorderLayout.BEFORE_LINE_BEGINS);
    add(m_PanelL);
  }

  /**
   * Builds a Box.Filler whose minimum matches the component's current size and whose preferred and
   * maximum height are Short.MAX_VALUE, so it takes up the spare vertical space below the lists.
   */
  protected JComponent customVerticalFiller(JComponent component)
  {
    Dimension minSize = new Dimension(component.getWidth(), component.getHeight());
    Dimension prefSize = new Dimension(component.getWidth(), Short.MAX_VALUE);
    Dimension maxSize = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
    Box.Filler filler = new Box.Filler(minSize, prefSize, maxSize);
    return filler;
  }

  protected JPanel ButtonPanel()
  {
    // Restore goes in the first slot and Save in the last, with the middle slot passed as null.
    Action action = new AbstractAction(RxText.L_SAVE)
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent evt)
      {
        onSave();
      }
    };

    JButton   buttonSave = new JButton(action);
    // Client property read by the look-and-feel to style the Save button.
    buttonSave.putClientProperty("CYREREX_BLUE_BUTTON", true);

    action = new AbstractAction(RxText.L_RESTORE)
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent evt)
      {
        onRestore();
      }
    };
    JButton   buttonRestore = new JButton(action);

    JButton[] buttons = new JButton[3];
    buttons[0] = buttonRestore;
    buttons[1] = null;
    buttons[2] = buttonSave;

    JPanel    panel = PanelFactory.createButtonPanel(buttons);
    panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

    JPanel    m_buttonsPanel = new JPanel(new BorderLayout());
    m_buttonsPanel.add(panel, BorderLayout.BEFORE_LINE_BEGINS);

    return m_buttonsPanel;
  }
  
  

  private JPanel createCertificatePanel()
  {
    m_certificatePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    // The truststore model is created even when its list is not displayed, so save and restore
    // still process truststore certificates.
    m_TruststoreCertificates = new JList<String>(new CertificateModel() );
    JScrollPane cl = new JScrollPane();
    cl.getViewport().add(m_TruststoreCertificates);
    cl.setAlignmentY(Component.TOP_ALIGNMENT);
    cl.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_TruststoreCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    LayoutTools.setComponentSize(cl, panelSize.width, panelSize.height);
    cl.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_TRUSTSTORE_CERTIFICATES));
    cl.setToolTipText(AdmText.L_SSP_TRUSTSTORE_CERTIFICATES_INFO);
    
    m_certificatePanel.add(PanelFactory.createSeparatorY());
    JButton[] tsButtons = new JButton[2];
    
    tsButtons[0] = new JButton(onTruststoreCertificateAdd());
    tsButtons[1] = new JButton(onTruststoreCertificateRemove());
    JPanel   truststoreEditPanel = PanelFactory.createButtonPanel(tsButtons, false);
    
    // Only the visible layout depends on this flag.
    if (m_AddTruststoreEditPanel)
    {
      m_certificatePanel.add(cl);
      m_certificatePanel.add(truststoreEditPanel);
    }
    
    
    m_KeystoreCertificates = new JList<String>(m_keystoreCertificateModel);
    m_KeystoreCertificates.addMouseListener(new MouseAdapter()
    {

      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A double click edits the alias of the row under the pointer; locationToIndex picks the
        // nearest row, and getKeyStoreEntryAt yields null when the list is empty.
        if (e.getClickCount() == 2)
        {
          // Edit the alias of the double-clicked entry
          int index = m_KeystoreCertificates.locationToIndex(e.getPoint());
          CKeyStoreEntry entryToEdit = m_keystoreCertificateModel.getKeyStoreEntryAt(index);
          if (entryToEdit != null)
          {
            // The result is not used here; for entries already saved the alias field is disabled,
            // so only unsaved entries can be renamed this way.
            askForAlias(entryToEdit);
          }
        }
      }

    });
    JScrollPane cl2 = new JScrollPane();
    cl2.getViewport().add(m_KeystoreCertificates);
    cl2.setAlignmentY(Component.TOP_ALIGNMENT);
    cl2.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_KeystoreCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    LayoutTools.setComponentSize(cl2, panelSize.width, panelSize.height);
    cl2.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_KEYSTORE_CERTIFICATES));
    cl2.setToolTipText(AdmText.L_SSP_KEYSTORE_CERTIFICATES_INFO);
    
    m_certificatePanel.add(PanelFactory.createSeparatorY());
    m_certificatePanel.add(cl2);
    JButton[] ksButtons = new JButton[2];
    ksButtons[0] = new JButton(onKeystoreCertificateAdd());
    ksButtons[1] = new JButton(onKeystoreCertificateRemove());
    JPanel   keystoreEditPanel = PanelFactory.createButtonPanel(ksButtons, false);
    m_certificatePanel.add(keystoreEditPanel);
    
    m_certificatePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SSP_CERTIFICATES));
    m_certificatePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), AdmText.L_SSP_CERTIFICATES, TitledBorder.LEFT,
      TitledBorder.TOP, new Font(m_DefaultMediumFontName, Font.PLAIN, 24), LAFConstants.HERO));

    JPanel     certificatePanel=new JPanel(new BorderLayout());
    certificatePanel.add(m_certificatePanel,BorderLayout.BEFORE_LINE_BEGINS);
    return certificatePanel;
  }
  
  private Action onKeystoreCertificateRemove()
  {
    Action action = new AbstractAction(RxText.L_REMOVE)
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        deleteKeystoreEntry();
      }

    };

    return action;
  }

  /**
   * Removes the selected keystore entry after confirmation. An entry with an ID above zero already
   * exists on the server, so it is queued for deletion and marks the panel dirty; an entry that
   * was never saved just leaves the list, with nothing to delete on the server.
   */
  protected void deleteKeystoreEntry()
  {
    int index = m_KeystoreCertificates.getSelectedIndex();
    CKeyStoreEntry keystoreEntry = m_keystoreCertificateModel.getKeyStoreEntryAt(index);

    if (keystoreEntry != null)
    {
      if (!confirmDelete())
      {
        return;
      }
      m_keystoreCertificateModel.removeKeyStoreEntry(keystoreEntry);

      if (keystoreEntry.getKeystoreEntry().getEntryID() > 0)
      {
        m_deletedKeyStoreEntries.add(keystoreEntry);
        m_isDirty = true;
      }
    }

  }

  private Action onKeystoreCertificateAdd()
  {
    Action action = new AbstractAction(RxText.L_ADD)
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        importKeyStoreCertificatesFromFile();
      }

    };

    return action;
  }

  private Action onTruststoreCertificateAdd()
  {
    Action action = new AbstractAction(RxText.L_ADD)
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // readCertificatesDialog returns an empty list when the dialog is cancelled, so the panel
        // is marked dirty only if at least one certificate was read.
        LinkedList<Certificate> keystoreCerts = readCertificatesDialog(getCertificateTruststoreType());
        for(Certificate cert : keystoreCerts)
        {
          m_isDirty=true;
          ((CertificateModel)m_TruststoreCertificates.getModel()).addCertificate(cert);
        }
      }

    };

    return action;
  }


  private Action onTruststoreCertificateRemove()
  {
    Action action = new AbstractAction(RxText.L_REMOVE)
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Follows the same pattern as deleteKeystoreEntry: only certificates with a database ID
        // are queued, by ID, for deletion on save.
        int index = m_TruststoreCertificates.getSelectedIndex();
        CCertificate cert = ((CertificateModel)m_TruststoreCertificates.getModel()).getCertificateAt(index);
        if(cert!=null)
        {
          if (!confirmDelete())
          {
            return;
          }
          ((CertificateModel)m_TruststoreCertificates.getModel()).removeCertificate(cert);
          if(cert.getCertificate().getCertificateID()>0)
          {
            m_DeletedCertificates.add(cert.getCertificate().getCertificateID());
            m_isDirty = true;
          }
        }
      }

    };

    return action;
  }

  /**
   * Lets the user pick certificate files and parses each one as a single X.509 certificate,
   * converted to the truststore type. A file that fails to read or parse is logged and skipped, so
   * the result may be shorter than the selection or empty; a cancelled dialog also gives an empty
   * list.
   */
  private LinkedList<Certificate> readCertificatesDialog(int certificateType)
  {
    File[] files = UITools.openFileChooser(m_Owner, null, m_initialFolder,  AdmText.L_SSP_SELECT_CERTIFICATES_TO_IMPORT, null, true, true, false, false, true);

    if (files == null)
    {
      return new LinkedList<Certificate>();
    }
    setInitialFolder(files);

    LinkedList<Certificate> keystoreCerts = new LinkedList<Certificate>();

    for (File file : files)
    {
      try
      {
        CertificateFactory ceFactory = CertificateFactory.getInstance("X.509");
        FileInputStream fio = new FileInputStream(file);
        X509Certificate certificate = (X509Certificate) ceFactory.generateCertificate(fio);
        fio.close();
        keystoreCerts.add(CertificateTools.toRxCertificate(certificate,getCertificateTruststoreType()));
      }
      catch (CertificateException |
              IOException e)
      {
        RxLogWriter.LOG.error("Failed to read certificate.", e);
      }

    }

    return keystoreCerts;
  }

  /**
   * Remembers the folder of the first chosen file for the next dialog.
   */
  private void setInitialFolder(File[] files)
  {
    if(files!=null && files.length>0)
    {
      m_initialFolder=files[0].getParentFile();
    }
  }

  /**
   * Imports private-key entries from one JKS or PKCS12 file. It loads the store, retrying with a
   * password from the user when needed, then builds a CKeyStoreEntry from each alias's certificate
   * chain and private key, and finally asks for an alias for each entry. Only confirmed entries
   * are added, and each one marks the panel dirty.
   */
  protected void importKeyStoreCertificatesFromFile()
  {
    // Open the file selection dialog
    RxFileFilter filter = new RxFileFilter(new String[]{"jks", "p12"});

    File[] files = UITools.openFileChooser(m_Owner, filter, m_initialFolder,  AdmText.L_SSP_SELECT_CERTIFICATES_TO_IMPORT, null, false, true, false, false, false);

    if (files == null || files.length == 0)
    {
      return;
    }
    setInitialFolder(files);

    // Only the first selected file is imported.
    File file = files[0];
    KeyStore keyStore = null;

    try
    {
      // Any extension other than jks, including p12, is loaded as PKCS12.
      if (FileTools.getExtension(file).toLowerCase().equals("jks"))
      {
        keyStore = KeyStore.getInstance("jks");
      }
      else
      {
        keyStore = KeyStore.getInstance("pkcs12");
      }
    }
    catch (KeyStoreException e)
    {
      RxLogWriter.LOG.error("Failed instantiating KeyStore");
      JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Loading starts with a fixed default password, which is replaced only if the store rejects
    // it.
    char[] password = "changeit".toCharArray();
    FileInputStream is = null;
    try
    {
      boolean keyStoreLoaded = false;

      // Each attempt opens a new stream, because a failed load has already consumed the previous
      // one.
      while (keyStoreLoaded == false)
      {
        try
        {
          is = new FileInputStream(file);
        }
        catch (FileNotFoundException e1)
        {
          JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_FILE_NOT_FOUND, ResBase.ERR_FAILED_TO_READ_FILE, JOptionPane.ERROR_MESSAGE);
          return;
        }

        try
        {
          keyStore.load(is, password);
          keyStoreLoaded = true;
        }
        catch (NoSuchAlgorithmException | CertificateException e)
        {
          RxLogWriter.LOG.error("Loading KeyStore failed", e);
          JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
          return;
        }
        catch (IOException e)
        {
          // A wrong password surfaces as an IOException caused by UnrecoverableKeyException; only
          // that case prompts and retries, and every other IOException ends the import.
          if (e.getCause() instanceof UnrecoverableKeyException)
          {
            password = askForPassword();

            // A null result from the prompt is taken as cancellation.
            if (password == null)
            {
              return;
            }

            try
            {
              is.close();
            }
            catch (IOException e1)
            {
              RxLogWriter.LOG.error("readKeyStoreFromFile: Error closing FileInputStream");
            }
          }
          else
          {
            RxLogWriter.LOG.error("Loading KeyStore failed", e);
            JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
      }
    }
    finally
    {
      // Closes the stream from the last attempt, whether the loop ended by a successful load or by
      // a return.
      try
      {
        if (is != null)
        {
          is.close();
        }
      }
      catch (IOException e)
      {
        RxLogWriter.LOG.error("readKeyStoreFromFile: Error closing FileInputStream");
      }
    }

    RxLogWriter.LOG.info("readKeyStoreFromFile: KeyStore loaded");

    Enumeration<String> aliases = null;
    try
    {
      aliases = keyStore.aliases();
    }
    catch (KeyStoreException e)
    {
      RxLogWriter.LOG.error("Failed getting aliases from keystore file");
    }
    if (aliases == null)
    {
      JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
      return;
    }

    ArrayList<CKeyStoreEntry> keystoreEntries = new ArrayList<CKeyStoreEntry>();

    while (aliases.hasMoreElements())
    {
      String alias = aliases.nextElement();
      if (alias == null)
      {
        continue;
      }

      java.security.cert.Certificate[] chain = null;
      try
      {
        chain = keyStore.getCertificateChain(alias);
      }
      catch (KeyStoreException e)
      {
        RxLogWriter.LOG.error("Error getting certificate chain for alias: " + alias);
      }

      // Entries without a chain, such as trusted-certificate entries, fall back to the single
      // certificate stored under the alias.
      if (chain == null || chain.length == 0)
      {
        java.security.cert.Certificate cert = null;
        try
        {
          cert = keyStore.getCertificate(alias);
        }
        catch (KeyStoreException e)
        {
          RxLogWriter.LOG.error("Error getting certificate for alias: " + alias);
        }

        if (cert == null)
        {
          chain = null;
        }
        else
        {
          chain = new java.security.cert.Certificate[]
          {
            cert
          };
        }
      }

      if (chain == null)
      {
        // No certificate(s) for the alias
        RxLogWriter.LOG.info("No certificates found for alias: " + alias);
        continue;
      }

      RxLogWriter.LOG.debug("Following " + chain.length + " certificate(s) found for alias: " + alias);

      for (java.security.cert.Certificate cert : chain)
      {
        if (cert instanceof X509Certificate)
        {
          RxLogWriter.LOG.debug(((X509Certificate) cert).getSubjectX500Principal().getName());
        }
        else
        {
          RxLogWriter.LOG.debug(cert.toString());
        }
      }

      List<Certificate> rxCerts;
      PrivateKey key;
      try
      {
        // A non-X.509 certificate anywhere in any chain aborts the whole import, not only this
        // alias.
        rxCerts = toRxKeyStoreCertificates(Arrays.asList(chain));
        key = null;
      }
      catch (CertificateEncodingException | IllegalArgumentException e)
      {
        RxLogWriter.LOG.error("Error reading certificate data", e);
        JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_CERTIFICATE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
        return;
      }

      try
      {
        // The key is read with the same password that opened the store, so a key protected by a
        // different password is logged and skipped.
        key = (PrivateKey) keyStore.getKey(alias, password);
      }
      catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e)
      {
        RxLogWriter.LOG.error("Failed getting Key for alias " + alias);
        continue;
      }
      
      // Aliases without a private key are not imported.
      if (key == null)
      {
        RxLogWriter.LOG.info("KeyStore does not contain private key for alias '" + alias + "'");
        continue;
      }
      else
      {
        RxLogWriter.LOG.info("Private key extracted for alias '" + alias + "' key algorithm: " + key.getAlgorithm());
      }
      
      CKeyStoreEntry cKeyStoreEntry = new CKeyStoreEntry();
      try
      {
        // A key the entry cannot hold throws IllegalArgumentException and aborts the import with
        // an error dialog; a NullPointerException only skips this alias.
        cKeyStoreEntry.setPrivateKey(key);
      }
      catch (NullPointerException e)
      {
        continue;
      }
      catch (IllegalArgumentException e)
      {
        RxLogWriter.LOG.error("Private key not supported: ", e);
        JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_PRIVATE_KEY_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
        return;
      }
      cKeyStoreEntry.setAlias(alias);
      cKeyStoreEntry.setCertificates(rxCerts);

      keystoreEntries.add(cKeyStoreEntry);
    }

    // An empty result covers both a store with no private-key entries and one where every alias
    // was skipped.
    if (keystoreEntries.isEmpty())
    {
      RxLogWriter.LOG.info("Reading key store failed or key store is empty");
      JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_KEYSTORE_ERROR, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Entries whose alias dialog is cancelled are dropped; entries confirmed earlier stay added.
    for(CKeyStoreEntry entry : keystoreEntries)
    {
      if(askForAlias(entry))
      {
        RxLogWriter.LOG.info("Alias given for certificate chain: " + entry.getAlias() );
        RxLogWriter.LOG.info(entry.getCertificateChainName());
        m_keystoreCertificateModel.addKeyStoreEntry(entry);
        m_isDirty = true;
      }
    }

  }

  /**
   * Shows a password-only credentials panel and returns whatever it holds after the dialog closes;
   * the caller treats null as cancellation.
   */
  private char[] askForPassword()
  {

    CredentialsPanel cp = new CredentialsPanel();
    cp.setUserNameFieldVisible(false);
    JOptionPane.showConfirmDialog(m_Owner, cp, "KeyStore Password", JOptionPane.OK_CANCEL_OPTION);

    return cp.getPassword();
  }

    /**
     * Shows the chain name and an alias field, and repeats until the user cancels or enters a
     * non-empty alias that isAliasUnique accepts; that alias is then stored on the entry and true
     * is returned. The field is editable only for entries without a database ID.
     */
    private boolean askForAlias(CKeyStoreEntry keystoreEntry)
    {

      JTextArea certLabel = new JTextArea(keystoreEntry.getCertificateChainName());
      certLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
      certLabel.setBorder(null);
      certLabel.setEditable(false);
      
      JTextField aliasField = new JTextField();
      aliasField.setText(keystoreEntry.getAlias());

      JPanel aliasPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      aliasPanel.add(new JLabel("Alias"));
      aliasPanel.add(PanelFactory.createFillerX());
      aliasPanel.add(aliasField);
      aliasField.setEnabled(keystoreEntry.getKeystoreEntry().getEntryID() <= 0);
    
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      panel.add(certLabel);
      panel.add(aliasPanel);

    // Any dialog result other than CANCEL_OPTION checks the field again.
    while (JOptionPane.showConfirmDialog(m_Owner, panel, ResBase.L_CERTIFICATE_ALIAS, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.CANCEL_OPTION)
    {
      String tmpAlias = aliasField.getText();
      
      if (tmpAlias == null || tmpAlias.isEmpty())
      {
        JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_CERTIFICATE_ALIAS_EMPTY);
      }
      else if (!isAliasUnique(tmpAlias, keystoreEntry))
      {
        JOptionPane.showMessageDialog(m_Owner, ResBase.MSG_CERTIFICATE_ALIAS_EXISTS);
      }
      else
      {
        // Alias is not empty and it is unique
        // Store the Alias and exit this loop
        keystoreEntry.setAlias(tmpAlias);
        return true;
      }
    }

    return false;
  }

  /**
   * Compares case-insensitively against every listed entry and every entry pending deletion,
   * except the entry being edited, so an alias being removed cannot be reused before save; one
   * fixed alias is always rejected. For example, with "Server" listed, "server" is refused for a
   * new entry but accepted when editing that same entry.
   */
  private boolean isAliasUnique(String text, CKeyStoreEntry entryToEdit)
  {
    return (!Stream.concat(m_keystoreCertificateModel.getKeystoreEntries().stream(), m_deletedKeyStoreEntries.stream())
      .filter(c -> c != entryToEdit)
      .anyMatch(c -> c.getAlias().equalsIgnoreCase(text)))
      && !text.equalsIgnoreCase("server_certificate_ev5w3k7qgwmdzy3p");
  }

  /**
   * Runs both saves whatever the other's result, shows either a restart notice or a combined error
   * message, and clears the dirty state in both cases.
   */
  protected void onSave()
  {
    boolean succeeded = saveTruststoreCertificates();
    HashMap<CKeyStoreEntry, Exception> errorMessages = saveKeyStoreCertificates();

    
    if(succeeded && errorMessages.isEmpty())
    {
      JOptionPane.showMessageDialog(m_Owner, AdmText.L_SETTINGS_SAVED+"\n"+AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
    }
    else
    {
      JOptionPane.showMessageDialog(m_Owner, buildErrorMessage(errorMessages,succeeded), AdmText.L_ERROR, JOptionPane.ERROR_MESSAGE);
    }
    
    setClean();

  }

  /**
   * Builds the error text: a general line when the truststore save failed, one line per failed
   * keystore entry, and a hint to check certificates after restart when only keystore entries
   * failed. For the two keystore exception types, the exception message is used as a format
   * pattern with the alias as its argument; other failures get a generic line with the alias in
   * parentheses. Any exception while building is logged, and the text built so far is returned.
   */
  private String buildErrorMessage(HashMap<CKeyStoreEntry, Exception> results,boolean succeeded)
  {
    StringBuilder builder = new StringBuilder();
    try
    {

      if (!succeeded)
      {
        builder.append(AdmText.MSG_FAILED_SAVING_CERTIFICATES + System.lineSeparator());
      }

      for (CKeyStoreEntry item : results.keySet())
      {
        if (results.get(item) instanceof SQLExceptionKeystore)
        {
          builder.append(String.format(results.get(item).getMessage(), item.getAlias()) + System.lineSeparator());
        }
        else if (results.get(item) instanceof RomexisKeyStoreAliasException)
        {
          builder.append(String.format(results.get(item).getMessage(), item.getAlias()) + System.lineSeparator());
        }
        else
        {
          builder.append(AdmText.M_FAILED_MAKING_CHANGES_TO_CERTIFICATE + " (" + item.getAlias() + ")" + System.lineSeparator());
        }
      }

      if (succeeded)
      {
        builder.append(AdmText.M_PLEASE_CHECK_CERTIFIVATES_AFTER_RESTART + System.lineSeparator());
      }
    }
    catch(Exception e)
    {
      RxLogWriter.LOG.catching(e);
    }

    return builder.toString();
  }

  /**
   * Inserts every certificate without a database ID and stores the returned ID on it, so a second
   * save does not insert it again; it then sends all queued deletions in one call. Any failure
   * makes the result false, but the loop goes on with the remaining certificates.
   */
  private boolean saveTruststoreCertificates()
  {
    boolean succeeded=true;

    for(CCertificate cert : ((CertificateModel)m_TruststoreCertificates.getModel()).getCertificates())
    {
      try
      {
        if(cert.getCertificate().getCertificateID() <= 0)
        {
          int id = m_BaseProxy.insertCertificate(cert,PermissionTokenTool.getUser().getUserToken());
          cert.getCertificate().setCertificateID(id);
          cert.getCertificate().setClean();
        }
      }
      catch (Exception e)
      {
        succeeded = false;
        RxLogWriter.LOG.error("Failed to insert or update certificate.", e);
      }
    }

    try
    {
      int deleted = m_BaseProxy.deleteCertificates(m_DeletedCertificates, PermissionTokenTool.getUser().getUserToken());
      RxLogWriter.LOG.info("Deleted " + deleted + " out of " + m_DeletedCertificates.size() + " certificates.");
      // The queue is cleared only after a successful call, so on failure the same IDs are sent
      // again on the next save.
      m_DeletedCertificates.clear();
    }
    catch (Exception e)
    {
      succeeded = false;
      RxLogWriter.LOG.error("Failed to delete deleted certificates.", e);
    }
    return succeeded;
  }

  /**
   * Inserts the entries without an ID, then deletes the queued entries, collecting each failure
   * keyed by its entry. A successful insert copies the entry returned by the server into the local
   * one with updateContents.
   */
  private HashMap<CKeyStoreEntry, Exception> saveKeyStoreCertificates()
  {
    HashMap<CKeyStoreEntry, Exception> errorMessagesMap = new HashMap<>();
    m_keystoreCertificateModel.getKeystoreEntries()
      .stream()
      .filter(cKeystoreEntry -> cKeystoreEntry.getKeystoreEntry().getEntryID() <= 0)
      .forEach(cKeystoreEntry ->
    {
      try
      {
        CKeyStoreEntry updatedEntry = m_BaseProxy.insertKeystoreEntry(cKeystoreEntry, PermissionTokenTool.getUser().getUserToken());
        cKeystoreEntry.updateContents(updatedEntry);
      }
      catch (RemoteException | SQLException | NoSuchAlgorithmException | InvalidKeySpecException | RomexisKeyStoreException | PermissionException e)
      {
        RxLogWriter.LOG.error("Failed to insert KeyStore certificate.", e);
        errorMessagesMap.put(cKeystoreEntry, e);
      }
    });

    m_deletedKeyStoreEntries.forEach(cKeyStoreEntry ->
    {
      try
      {
        m_BaseProxy.deleteKeyStoreEntry(cKeyStoreEntry, PermissionTokenTool.getUser().getUserToken());
      }
      catch (RemoteException | SQLException | PermissionException e)
      {
        RxLogWriter.LOG.error("Failed to delete deleted KeyStore certificate.", e);
        // An entry whose deletion fails is put back into the visible list.
        m_keystoreCertificateModel.addKeyStoreEntry(cKeyStoreEntry);
        errorMessagesMap.put(cKeyStoreEntry, e);
      }
    });

    // Cleared whether or not the deletions succeeded.
    m_deletedKeyStoreEntries.clear();

    return errorMessagesMap;
  }

  /**
   * Reloads both lists from the server, discarding queued deletions and unsaved additions, then
   * clears the dirty state.
   */
  protected void onRestore()
  {
    restoreTruststoreCertificates();
    restoreKeyStoreCertificates();
    setClean();
  }

  /**
   * Queries certificates of the truststore type. If the query fails, the list is still cleared, so
   * it shows empty rather than stale data.
   */
  private void restoreTruststoreCertificates()
  {
    Certificate qcert = new Certificate();    
    qcert.setCertificateType(this.getCertificateTruststoreType());
    LinkedList<CCertificate> tsCerts=null;
    
    try
    {
      tsCerts = m_BaseProxy.selectCertificate(qcert, PermissionTokenTool.getUser().getUserToken());
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.info("Failed to load certificates from database.");
    }
    
    m_DeletedCertificates.clear();
    ((CertificateModel)m_TruststoreCertificates.getModel()).clearElements();

    if(tsCerts != null)
    {
      for(CCertificate cert : tsCerts)
      {
        ((CertificateModel)m_TruststoreCertificates.getModel()).addCertificate(cert.getCertificate());
      }
    }
    
  }
  /**
   * Protected so a subclass can pick another certificate type for the truststore list; it is used
   * when querying, reading files and converting.
   */
  protected int getCertificateTruststoreType()
  {
    return CCertificate.CERTIFICATE_TYPE_TRUSTSTORE;
  }

  /**
   * Type given to certificates converted from imported keystore chains.
   */
  protected int getCertificateKeystoreType()
  {
    return CCertificate.CERTIFICATE_TYPE_KEYSTORE;
  }

  /**
   * On a load failure this returns before clearing, so the previous entries and deletion queue are
   * kept; on success both are replaced by the server's list.
   */
  protected void restoreKeyStoreCertificates()
  {
    List<CKeyStoreEntry> keystoreEntries;
    try
    {
      keystoreEntries = m_BaseProxy.getKeyStoreEntriesForDicom(PermissionTokenTool.getUser().getUserToken());
    }
    catch (RemoteException | PermissionException | SQLException | RomexisKeyStoreDecryptionException e)
    {
      RxLogWriter.LOG.error("Failed to load keystore certificates from database", e);
      return;
    }

    m_deletedKeyStoreEntries.clear();
    m_keystoreCertificateModel.clearElements();

    if(keystoreEntries != null)
    {
      keystoreEntries.forEach(entry -> m_keystoreCertificateModel.addKeyStoreEntry(entry));
    }
  }

  /**
   * Converts a chain in order; the first non-X.509 certificate throws IllegalArgumentException,
   * and the partial result is discarded.
   */
  private List<Certificate> toRxKeyStoreCertificates(List<java.security.cert.Certificate> certs) throws IllegalArgumentException, CertificateEncodingException
  {
    ArrayList<Certificate> certificates = new ArrayList<Certificate>();
    for (java.security.cert.Certificate certificate : certs)
    {
      if (certificate instanceof X509Certificate)
      {
        certificates.add(CertificateTools.toRxCertificate((X509Certificate)certificate, getCertificateKeystoreType()));
      }
      else
      {
        throw new IllegalArgumentException("Certificate is not intance of X509Certificate");
      }
    }
    return certificates;
  }

  /**
   * True only when the user chooses OK.
   */
  private boolean confirmDelete()
  {
    return JOptionPane.showConfirmDialog(m_Owner, ResBase.MSG_CONFIRM_CERTIFICATE_DELETE,
            ResBase.L_CONFIRM_CERTIFICATE_DELETE,
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.ERROR_MESSAGE)
            == JOptionPane.OK_OPTION;
  }

  /**
   * Dirty if either the base class or this panel has unsaved changes.
   */
  @Override
  public boolean isDirty()
  {
    if (super.isDirty())
    {
      return true;
    }
    return m_isDirty;
  }

  @Override
  public void setClean()
  {
    super.setClean();
    m_isDirty = false;
  }

  public Dimension getPanelSize()
  {
    return panelSize;
  }

  public void setPanelSize(Dimension panelSize)
  {
    this.panelSize = panelSize;
  }

}
