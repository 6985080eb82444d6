/*
 * The cloud tab of the patient module: the list of active cloud cases on the left and the view
 * of the selected case on the right. The case list asks this panel to show a case chain; that is
 * done on the panel's own worker thread, one request at a time. replyToSelectedCase opens the
 * sending dialog to answer the selected case.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudActiveCaseList;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudManagementTabPanel;
import belsatec.imodule.IRxApplication;

import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudAccountInfo;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CloudMultiCaseChain;

public class CloudManagementTabPanel extends JComponent implements ICloudManagementTabPanel {

  private static final long serialVersionUID = 1L;

  private final IRxApplication m_App;
  private final IImagingProxy m_ImagingProxy;
  private final CloudCaseView m_CaseView = new CloudCaseView();
  private final CloudActiveCaseList m_CaseList;
  private final ExecutorService m_CaseViewQueue = Executors.newSingleThreadExecutor();

  /**
   * @param tableSize size of the case table, or null for the default
   */
  public CloudManagementTabPanel(IRxApplication app, IImagingProxy imagingProxy, Dimension tableSize) {
    m_App = app;
    m_ImagingProxy = imagingProxy;
    setLayout(new BorderLayout());
    CloudServicesProxyFacade cloud = app.getCloudServices();
    CloudCaseManager manager = new CloudCaseManager(app, m_CaseView);
    m_CaseView.createGUI(cloud != null);
    m_CaseView.changeViewMode(false);
    m_CaseList = new CloudActiveCaseList(this, tableSize != null ? tableSize : new Dimension(600, 400), cloud, manager, app);
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_CaseList.createCasePanel(), m_CaseView), BorderLayout.CENTER);
  }

  public IImagingProxy getImagingProxy() {
    return m_ImagingProxy;
  }

  @Override
  public void addCaseViewThreadToQueue(CloudMultiCaseChain multiCaseChain, int selectedRow) {
    m_CaseViewQueue.submit(() -> SwingUtilities.invokeLater(() -> {
      m_CaseView.populateCaseToView(multiCaseChain, false);
      if (selectedRow >= 0)
        m_CaseList.setSelectedRowInvoked(selectedRow);
    }));
  }

  /** Opens the sending dialog to answer the selected case. */
  public void replyToSelectedCase() {
    if (m_CaseList.getSelectedCloudCaseChain() == null) {
      JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_ROW, ResResource.L_CLOUD_MANAGEMENT,
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    CloudServicesProxyFacade cloud = m_App.getCloudServices();
    CloudAccountInfo accInfo = cloud != null ? cloud.getCloudAccountInformation(null) : null;
    if (accInfo == null) {
      m_CaseView.showCloudAccountMissing(null);
      return;
    }
    CloudSenderDlg dlg = new CloudSenderDlg(m_App.getCurrentUser(), m_App, m_App.getMainFrame(), accInfo, false);
    dlg.initCloudCaseManager();
    dlg.updateContactList();
    RxLogWriter.LOG.debug("CloudManagementTabPanel: replying to the selected case");
    dlg.setVisible(true);
  }
}
