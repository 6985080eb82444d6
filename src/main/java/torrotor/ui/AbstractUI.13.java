/*
 * Manages a renderer-side panel's Ceph analysis dialog, Ceph measurement panel and the visibility
 * of Ceph points, analysis planes, measurements and head orientation planes. Each visibility
 * setter pushes the new state into the shared CephContainer, asks the ActionController and
 * RendererPanelRT to refresh, and then syncs the matching toggle button. The fields are assigned
 * elsewhere and must be set before these methods run, since none of them checks for null except
 * updateCephPanelSize.
 */
package torrotor.ui;
import java.awt.Dimension;
import java.awt.Frame;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.LayoutTools;

import torrotor.ceph.AnalysisDialog;
import torrotor.ceph.CephContainer;
import torrotor.ceph.CephObjectBrowsers;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;

/**
 * Handles the Ceph analysis dialog, the Ceph measurement panel and the visibility of
 * Ceph points, planes and head orientation planes.
 */
public abstract class AbstractUI extends javax.swing.JPanel
    implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {

  protected RendererPanelRT m_RendererPanel;
  /**
   * Fixed width of the Ceph measurement panel, passed to LayoutTools in updateCephPanelSize.
   */
  protected int m_ControlElementWidth = 277;

  /**
   * Parent window used to centre dialogs and to derive the Orthognathic Surgery dialog height.
   */
  protected Frame m_DialogOwner;

  public ActionController m_Controller;

  protected AnalysisDialog analysisDialog_ = null;

    /**
     * Recomputes the container's measurements before choosing a panel, so the panel shown reflects
     * current data. The selected analysis name is matched exactly, and a name matching no branch
     * leaves the dialog as it is.
     */
    public void updateAnalysisDialog() {
        cephContainer_.updateCephAnalysisMeasurements();
        String currentAnalysis = cephContainer_.getSelectedAnalysis();
        // For this analysis and Transversal Analysis, the width stays at its current preferred
        // value and the height is the panel's maximum height plus 75; a panel maximum of 400 gives
        // 475.
        if(currentAnalysis.equals("TFA Perrotti Analysis"))
          {
            // Set the desired size of the analysis dialog before showing it.
            analysisDialog_.setPreferredSize(new Dimension(
                analysisDialog_.getPreferredSize().width, //width
                // height - we take the size needed for the analysis panel and add some space on top:
                (int) cephContainer_.getPerrottiAnalysisPanel().getMaximumSize().getHeight() + 75)
                );
            analysisDialog_.setDialogVisible(true, "TFA Perrotti Analysis",
                                             cephContainer_.getPerrottiAnalysisPanel());
          }
        else if(currentAnalysis.equals("Ricketts PA"))
          {
            analysisDialog_.setDialogVisible(true, "Ricketts PA",
                                             cephContainer_.getRickettsPAAnalysisPanel());
          }
        else if(currentAnalysis.equals("Transversal Analysis"))
          {
            // Set the desired size of the analysis dialog before showing it.
            analysisDialog_.setPreferredSize(new Dimension(
                analysisDialog_.getPreferredSize().width, //width
                // height - we take the size needed for the analysis panel and add some space on top:
                (int) cephContainer_.getTransversalAnalysisPanel().getMaximumSize().getHeight() + 75)
                );
            analysisDialog_.setDialogVisible(true, "Transversal Analysis",
                                             cephContainer_.getTransversalAnalysisPanel());
          }
        else if(currentAnalysis.equals("Ricketts Lateral"))
          {
            analysisDialog_.setDialogVisible(true, "Ricketts Lateral",
                                             cephContainer_.getRickettsLateralAnalysisPanel());
          }
        else if(currentAnalysis.equals("Delaire"))
          {
            analysisDialog_.setDialogVisible(true, "Delaire",
                                             cephContainer_.getDelaireAnalysisPanel());
          }
        else if(currentAnalysis.equals("Orthognathic Surgery"))
          {
            // The height follows the owner window rather than the panel: an owner 900 pixels tall
            // gives a dialog preferred height of 750.
            Dimension ss = m_DialogOwner.getSize();
            // Set the desired size of the analysis dialog.
            analysisDialog_.setPreferredSize(new Dimension(
                analysisDialog_.getPreferredSize().width, //width
                // height - we subtract something from the parent window height:
                ss.height - 150)
                );
            analysisDialog_.setDialogVisible(true, "Orthognathic Surgery",
                                             cephContainer_.getOrthognathicSurgeryAnalysisPanel());
          }

    }

  /**
   * Hides the analysis dialog and clears its toggle button so the two stay in step.
   */
  public void setShowAnalysisPanel(boolean value)
  {
    analysisDialog_.setVisible(false);
    m_ShowAnalysisButton.setSelected(false);
  }

  protected JToggleButton m_ShowAnalysisButton;

  /**
   * Returns the x coordinate of the top-left corner of the dialog at specified size, such that
   * it is centered relative to main parent window showing the entire UI.
   * @param dialogSize Dimension
   * @return int
   */
  protected int getXCornerForDialog(Dimension dialogSize)
  {
    // The result is an offset within the owner's size and may be negative when the dialog is wider
    // than the owner. Example: owner width 1280 and dialog width 400 give 640 - 200 = 440; the
    // cast truncates any fraction.
    Dimension mainPanelSize = m_DialogOwner.getSize();
    return (int) (mainPanelSize.getWidth()/ 2.0 - dialogSize.getWidth() / 2.0);
  }

  /**
   * Returns the y coordinate of the top-left corner of the dialog at specified size, such that
   * it is centered relative to main parent window showing the entire UI.
   * @param dialogSize Dimension
   * @return int
   */
  protected int getYCornerForDialog(Dimension dialogSize)
  {
    // Same centring for height: owner 800 and dialog 300 give 400 - 150 = 250.
    Dimension mainPanelSize = m_DialogOwner.getSize();
    return (int) (mainPanelSize.getHeight() / 2.0 - dialogSize.getHeight() / 2.0);
  }

  protected CephContainer cephContainer_;

  protected JPanel m_CephMeasPanel;

  public JToggleButton m_AddCephPointButton;
  protected JToggleButton m_ShowOrientationPlanesButton;
  protected JToggleButton m_ShowCephAnalysisPlanesButton;
  protected JToggleButton m_ShowMeasurementsButton;

  protected CephObjectBrowsers cephObjectBrowsers_;

  /**
   * Height is the preview image height, plus the Ceph point browser's height only when a renderer
   * panel exists; the width is always m_ControlElementWidth. revalidate makes the layout pick up
   * the new size.
   */
  public void updateCephPanelSize()
  {
    if (m_CephMeasPanel == null) return;
    int height = cephObjectBrowsers_.getPreviewImageHeight();
    if (m_RendererPanel != null)
      height += cephObjectBrowsers_.getCephPointObjectBrowser().getHeight();

    LayoutTools.setComponentSize(m_CephMeasPanel, m_ControlElementWidth, height);
    m_CephMeasPanel.revalidate();
  }

  public CephObjectBrowsers getCephObjectBrowsers() { return cephObjectBrowsers_; }

  /**
   * Resets to the default state: dialog and measurement panel hidden, add-point mode off,
   * auto-select on, points shown and planes and measurements hidden.
   */
  protected void initVisibilityOfCephObjects() {
    analysisDialog_.setVisible(false);
    m_ShowAnalysisButton.setSelected(false);
    m_CephMeasPanel.setVisible(false);
    m_AddCephPointButton.setSelected(false);
    m_Controller.setAutoSelectEnabled(true);
    this.setVisibilityOfCephPoints(true);
    this.setVisibilityOfCephAnalysisPlanes(false);
    this.setVisibilityOfCephAnalysisMeasurements(false);
    this.setVisibilityOfHeadOrientationPlanes(false);
  }

  /**
   * Unlike initVisibilityOfCephObjects, this also hides the points and leaves the dialog, buttons
   * and auto-select untouched.
   */
  protected void hideCephRelatedObjects() {
    this.setVisibilityOfCephPoints(false);
    this.setVisibilityOfCephAnalysisPlanes(false);
    this.setVisibilityOfCephAnalysisMeasurements(false);
    this.setVisibilityOfHeadOrientationPlanes(false);
  }

  /**
   * The container's flag is set before the controller, renderer and plane browsers refresh, and
   * the button is set last so it reflects value.
   */
  protected void setVisibilityOfCephAnalysisPlanes(boolean value)
  {
    cephContainer_.setVisibilityOfCephAnalysisPlanes(value);
    m_Controller.updateVisibilityOfCephPlanes(true, getUIKey());
    m_RendererPanel.updateVisibilityOfCephPlanes(true);
    cephObjectBrowsers_.updateCephPlaneObjectBrowsers();
    m_ShowCephAnalysisPlanesButton.setSelected(value);
  }

  /**
   * Does nothing here; a subclass can override it to show or hide the points.
   */
  public void setVisibilityOfCephPoints(boolean value)
  {}

  protected void setVisibilityOfCephAnalysisMeasurements(boolean value)
  {
    // Controller, container and button take the new value before the renderer rebuilds its
    // annotation models.
    m_Controller.setShowCephMeasurements(value);
    cephContainer_.setCephAnalysisMeasurementsVisible(value);
    m_ShowMeasurementsButton.setSelected(value);
    m_RendererPanel.updateCephAnalysisAnnotationModels(true);
  }

  protected void setVisibilityOfHeadOrientationPlanes(boolean value)
  {
    // If either renderer plane is missing, both are reset from the container's planes, so the show
    // flags below always apply to existing planes.
    if(!m_RendererPanel.horizontalHeadOrientationPlaneExists() ||
       !m_RendererPanel.verticalHeadOrientationPlaneExists())
      m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(),
                                                 cephContainer_.getVerticalHeadOrientationPlane());

    m_RendererPanel.setShowHorizontalHeadOrientationPlane(value);
    m_RendererPanel.setShowVerticalHeadOrientationPlane(value);
    m_ShowOrientationPlanesButton.setSelected(value);
    // Called after both show flags change so one redraw covers both planes.
    m_RendererPanel.updateJava3D();
    cephContainer_.setHeadOrientationPlanesVisible(value);
  }

  /**
   * Does nothing here; subclasses may override it.
   */
  public void setAddCephPointMode(AbstractButton b)
  {}

  /**
   * Does nothing here; subclasses may override it.
   */
  public void moveAnatomicLandmarksToCorrectSegment()
  {}

}
