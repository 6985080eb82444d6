/*
 * Finds the patients who have images of a kind taken within a date range, optionally with a
 * comment containing a given text. onFindPatients runs the search through the imaging and
 * resource proxies and leaves the found patients in m_PatientList.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;

import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

public class FindByImagePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Image attribute of the image comment. */
  private static final int ATTRIB_COMMENT = 2;

  private final IRxApplication m_App;
  private final IResourceProxy m_ResourceProxy;
  private final IImagingProxy m_ImagingProxy;
  private final IFiles m_FilesService;
  private CUser m_CUser;

  public final DateComboBox m_DateFromCombo = new DateComboBox(1900, RxTimeTools.getCurrentYear(), false);
  public final DateComboBox m_DateToCombo = new DateComboBox(1900, RxTimeTools.getCurrentYear(), false);
  public final JTextField m_CommentsField = new JTextField(25);
  /** Image type to look for; 0 for any. */
  public Integer m_ImageType = 0;
  /** Patients found by the last search, or null before the first one. */
  public ArrayList<CPatient> m_PatientList = null;

  public FindByImagePanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, IFiles filesService) {
    m_App = app;
    m_ResourceProxy = resourceProxy;
    m_ImagingProxy = imagingProxy;
    m_FilesService = filesService;
    setOpaque(false);
    add(PanelFactory.createInputPanel(new String[] { ResResource.L_FROM, ResResource.L_TO, ResResource.L_REG_COMMENTS },
        new JComponent[] { m_DateFromCombo, m_DateToCombo, m_CommentsField }, null));
  }

  public void setUser(CUser cuser) {
    m_CUser = cuser;
  }

  public IFiles getFilesService() {
    return m_FilesService;
  }

  private static int dateOf(DateComboBox combo, int dflt) {
    Calendar c = combo.getDate();
    return c != null ? RxTimeTools.getDateInt(c) : dflt;
  }

  /**
   * Searches the images of the chosen type taken within the dates whose comment contains the
   * comment text, and lists their patients in m_PatientList.
   */
  public void onFindPatients() {
    m_PatientList = new ArrayList<CPatient>();
    int from = dateOf(m_DateFromCombo, 0);
    int to = dateOf(m_DateToCombo, Integer.MAX_VALUE);
    String comment = m_CommentsField.getText().trim().toLowerCase();
    try {
      ImageInfo query = new ImageInfo();
      if (m_ImageType != null && m_ImageType > 0)
        query.setImageType(m_ImageType);
      LinkedList<ImageInfo> infos = m_ImagingProxy.getImageInfos(query);
      HashSet<Integer> patientIds = new HashSet<Integer>();
      if (infos != null) {
        for (ImageInfo ii : infos) {
          if (ii.getImageDate() < from || ii.getImageDate() > to || patientIds.contains(ii.getPatientID()))
            continue;
          if (!comment.isEmpty()) {
            CImage cimage = m_ImagingProxy.getCImage(ii, false, false);
            String text = cimage != null ? cimage.getStringAttrib(ATTRIB_COMMENT) : null;
            if (text == null || !text.toLowerCase().contains(comment))
              continue;
          }
          patientIds.add(ii.getPatientID());
        }
      }
      for (Integer id : patientIds) {
        CPerson cperson = m_ResourceProxy.selectCPerson(id);
        if (cperson != null)
          m_PatientList.add(new CPatient(cperson));
      }
    } catch (Exception ex) {
      RxLogWriter.LOG.error("FindByImagePanel: search failed for user " + (m_CUser != null ? m_CUser.getPersonID() : 0), ex);
    }
  }
}
