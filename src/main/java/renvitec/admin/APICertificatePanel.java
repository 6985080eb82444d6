/*
 * Shows the API certificate stores inside the shared security-settings panel and adds a combo box
 * for choosing which keystore alias the web API uses. A list-data listener on the keystore
 * certificate list keeps the combo box and the items mirror in step. Import, delete and restore
 * rebuild both through setItems. Only import and delete set isDirty, so onSave reaches the
 * superclass save only after one of them has happened.
 */
package renvitec.admin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.PermissionException;
import ralradex.tools.RxLogWriter;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.RomexisKeyStoreDecryptionException;

import solmetra.tools.PermissionTokenTool;

public class APICertificatePanel extends SecuritySettingsPanel {

  private JComboBox<String> m_keyStoreAliasComboBox;
  /**
   * Mirrors the combo box entries so setAliasSelection can test membership; setItems and
   * intervalAdded always update both together.
   */
  private List<String> items = new ArrayList<>();
  /**
   * Set by import and delete and never cleared in this class; it gates onSave.
   */
  private boolean isDirty = false;

  public APICertificatePanel (Frame frame, Dimension dim, IBaseProxy baseProxy) {
    super(frame, baseProxy, false);

    if (m_Panels != null && m_Panels.length > 0) {
      m_Panels[0].setAlignmentX(JComponent.CENTER_ALIGNMENT);
    }

    this.setVisible(true);

    // Keep the alias combo box in sync with the keystore certificate list
    m_KeystoreCertificates.getModel().addListDataListener(new ListDataListener() {
      @Override
      public void intervalAdded(ListDataEvent e) {
        // Only the first index of the added interval is copied, so each add is expected to insert
        // a single entry at that index; removals and content changes rebuild everything instead.
        String element = (String) m_KeystoreCertificates.getModel().getElementAt(e.getIndex0());
        items.add(element);
        m_keyStoreAliasComboBox.addItem(element);
      }
      @Override
      public void intervalRemoved(ListDataEvent e) { setItems();}
      @Override
      public void contentsChanged(ListDataEvent e) { setItems(); }
    });
  }

  @Override
  protected void init(Frame frame, IBaseProxy baseProx) {
    // The size is set before delegating so the superclass init runs with 650x300 already in place.
    setPanelSize(new Dimension(650, 300));
    super.init(frame, baseProx);
  }

  protected int getCertificateTruststoreType() { return CCertificate.CERTIFICATE_TYPE_API_TRUSTSTORE_CERT; }
  protected int getCertificateKeystoreType() { return CCertificate.CERTIFICATE_TYPE_API_SERVER_CERT; }

  @Override
  protected JPanel ButtonPanel() {
    JPanel p = new JPanel(new BorderLayout());
    p.add(Box.createVerticalStrut(10));

    m_keyStoreAliasComboBox = new JComboBox<>();
    m_keyStoreAliasComboBox.setPreferredSize(new Dimension(getWidth(), 30));
    m_keyStoreAliasComboBox.setMinimumSize(new Dimension(getWidth(), 30));
    m_keyStoreAliasComboBox.setEditable(false);

    PanelFactory.setTitleBorder(p, AdmText.T_SELECT_KEYSTORE_TO_WEB_API);

    p.add(Box.createVerticalStrut(40));
    p.add(m_keyStoreAliasComboBox);
    return p;
  }

  @Override
  protected JComponent customVerticalFiller(JComponent panel){ return panel; }

  @Override
  protected void restoreKeyStoreCertificates() {
    List<CKeyStoreEntry> keystoreEntries =  null;
    try {
      keystoreEntries = m_BaseProxy.getKeyStoreEntriesForAPI(PermissionTokenTool.getUser().getUserToken());
    } catch (RemoteException | PermissionException | SQLException | RomexisKeyStoreDecryptionException e) {
      // On failure the current list and the pending deletions stay as they were.
      RxLogWriter.LOG.error("Failed to load keystore certificates from database", e);
      return;
    }

    // Pending deletions are dropped because the list is about to reflect the stored state again.
    m_deletedKeyStoreEntries.clear();
    m_keystoreCertificateModel.clearElements();

    // A null result leaves the list empty.
    if (keystoreEntries != null) {
      keystoreEntries.forEach(e -> m_keystoreCertificateModel.addKeyStoreEntry(e));
    }
  }

  @Override
  protected void onRestore() {
    super.onRestore();
    // Deferred so the rebuild runs after events already queued, including those raised by
    // super.onRestore.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setItems();
      }
    });
  }

  @Override
  protected void importKeyStoreCertificatesFromFile() {
    super.importKeyStoreCertificatesFromFile();
    isDirty = true;
    setItems();
  }

  @Override
  protected void deleteKeystoreEntry() {
    super.deleteKeystoreEntry();
    isDirty = true;
    setItems();
  }

  @Override
  public void onSave() {
    if (isDirty) {
      super.onSave();
    }
  }

  public String getAliasSelection() {
    // A missing selection and an empty string both come back as null.
    if (m_keyStoreAliasComboBox.getSelectedItem() == null || m_keyStoreAliasComboBox.getSelectedItem().toString().isEmpty()) {
      return null;
    }
    return m_keyStoreAliasComboBox.getSelectedItem().toString();
  }

  public void setItems() {
    // Removing all items also clears the selection, so any previous choice is lost until
    // setAliasSelection is called again.
    m_keyStoreAliasComboBox.removeAllItems();
    items.clear();
    for (int i = 0; i < m_KeystoreCertificates.getModel().getSize(); i++) {
      String element = (String) m_KeystoreCertificates.getModel().getElementAt(i);
      items.add(element);
      m_keyStoreAliasComboBox.addItem(element);
    }
  }

  public void setAliasSelection(String currentAlias) {
    // A null, empty or unknown alias keeps the current selection unless the combo box is empty, in
    // which case the selection is set to null; e.g. with items [a, b] and a selected, passing "c"
    // leaves a selected.
    if (currentAlias == null || currentAlias.isEmpty() || !items.contains(currentAlias)) {
      if (m_keyStoreAliasComboBox.getItemCount() == 0) {
        m_keyStoreAliasComboBox.setSelectedItem(null);
      }
    } else {
      m_keyStoreAliasComboBox.setSelectedItem(currentAlias);
    }
  }

}
