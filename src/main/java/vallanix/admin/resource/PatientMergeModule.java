/*
 * Provides an admin screen for finding duplicate patient records and merging a chosen set of them
 * into one target record. Two searches fill one shared results table: the group search sends the
 * chosen attribute indexes to the resource proxy's getDuplicatePatients and shows each returned
 * group of two or more persons, while the person search builds query persons from a left and a
 * right field column and lists every match as its own one-person group. The table model lays
 * groups out as consecutive rows and keeps a per-person selected flag and target flag;
 * onMergeSelected checks them and then calls the session's mergePatients. A user passed to setUser
 * before createUI is held back and applied once the UI exists, and m_bSinglePatientMode records
 * which search filled the table so the refresh after a merge repeats that same search.
 */
package vallanix.admin.resource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResLanguage;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ListBuilder;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import zendania.iserver.IRomexisSession;

import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Person;

/**
 * Admin module that is built in two steps: the constructor stores the frame, application and
 * session and looks up the resource proxy, then createUI fills m_MainPanel, which getMainPanel
 * hands to the host.
 */
public class PatientMergeModule implements IAdminModule {

  /**
   * One pattern serves as the grey hint in date fields and as the parser pattern in parseDateInt,
   * so the hint always shows the exact format the parser accepts.
   */
  private static final String               DATE_FORMAT                      = "yyyy-MM-dd";
  
  private Frame                             m_ParentFrame;
  /**
   * m_session performs the merge itself; m_resourceProxy, looked up in the constructor, serves
   * every search and patient lookup and stays null if that lookup fails.
   */
  IRomexisSession                           m_session;
  IResourceProxy                            m_resourceProxy;

  /**
   * Created at field initialisation, so getMainPanel returns a panel even before createUI has
   * added anything to it.
   */
  private final JPanel                      m_MainPanel                      = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

  /**
   * Maps each group-search label to the short index that onFindDuplicates sends to
   * getDuplicatePatients. Every label in m_lGroupSearchLabels needs an entry here, because a
   * chosen attribute without one makes onFindDuplicates log and return without searching or
   * telling the user.
   */
  private static final HashMap<String, Short> m_hSearchAttrToTableIDX = new HashMap<String, Short>();
  static {
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_ExternalID,   (short) 2);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_OtherID,      (short) 4);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_FirstName,    (short) 10);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_SecondName,   (short) 11);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_ThirdName,    (short) 12);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_LastName,     (short) 13);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_NameSuffix,   (short) 16);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_DateOfBirth,  (short) 18);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_Gender,       (short) 20);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_Nationality,  (short) 22);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_LanguageID,   (short) 23);
    m_hSearchAttrToTableIDX.put(ResourceLabels.L_Occupation,   (short) 24);
  };

  /**
   * Attributes offered in the group search list builder, in display order; each must also be a key
   * of m_hSearchAttrToTableIDX.
   */
  private static final ArrayList<String>    m_lGroupSearchLabels             = new ArrayList<String>();
  static {
    m_lGroupSearchLabels.add(ResourceLabels.L_ExternalID);
    m_lGroupSearchLabels.add(ResourceLabels.L_OtherID);
    m_lGroupSearchLabels.add(ResourceLabels.L_FirstName);
    m_lGroupSearchLabels.add(ResourceLabels.L_SecondName);
    m_lGroupSearchLabels.add(ResourceLabels.L_ThirdName);
    m_lGroupSearchLabels.add(ResourceLabels.L_LastName);
    m_lGroupSearchLabels.add(ResourceLabels.L_NameSuffix);
    m_lGroupSearchLabels.add(ResourceLabels.L_DateOfBirth);
    m_lGroupSearchLabels.add(ResourceLabels.L_Gender);
    m_lGroupSearchLabels.add(ResourceLabels.L_Occupation);
    m_lGroupSearchLabels.add(ResourceLabels.L_Nationality);
    m_lGroupSearchLabels.add(ResourceLabels.L_LanguageID);
  };

  /**
   * Order of the person-search fields. Position i ties together this label, m_leftFields[i] and
   * m_rightFields[i], and getPersons reads the fields by that same index, so a new label also
   * needs a branch in getPersons or entering text in it raises the unknown-label error.
   */
  private static final ArrayList<String>    m_lPersonSearchLabels             = new ArrayList<String>();
  static {
    m_lPersonSearchLabels.add(ResourceLabels.L_PatientID);
    m_lPersonSearchLabels.add(ResourceLabels.L_ExternalID);
    m_lPersonSearchLabels.add(ResourceLabels.L_OtherID);
    m_lPersonSearchLabels.add(ResourceLabels.L_FirstName);
    m_lPersonSearchLabels.add(ResourceLabels.L_SecondName);
    m_lPersonSearchLabels.add(ResourceLabels.L_ThirdName);
    m_lPersonSearchLabels.add(ResourceLabels.L_LastName);
    m_lPersonSearchLabels.add(ResourceLabels.L_NameSuffix);
    m_lPersonSearchLabels.add(ResourceLabels.L_DateOfBirth);
    m_lPersonSearchLabels.add(ResourceLabels.L_Gender);
    m_lPersonSearchLabels.add(ResourceLabels.L_Occupation);
  };

  /**
   * List builder for the group search; onFindDuplicates reads the attributes the user chose from
   * its m_DataR.
   */
  ListBuilder                               m_criteriaPanel;
  RxTable<MergePatientGroup>                m_resultTable;
  /**
   * One model instance shared by both searches, the select-all button and the mouse handler; each
   * search replaces its data wholesale through setData.
   */
  TableModelPatientGroup                    m_tableModelPatientGroup        = new TableModelPatientGroup();
  /**
   * Input components for the left and right person queries, filled in createPersonSearchPanel in
   * the order of m_lPersonSearchLabels.
   */
  JComponent[]                              m_leftFields;
  JComponent[]                              m_rightFields;

  // init state
  volatile boolean                          m_UIInitDone                     = false;

  /**
   * User applied through setUser after the UI is built; its person ID is passed to mergePatients
   * as the acting user.
   */
  CUser                                     m_CUser;
  /**
   * Holds a user that arrived through setUser before createUI finished; createUI applies it under
   * the same lock.
   */
  CUser                                     m_InitUser                       = null;
  boolean                                   m_bShowInactivePatients          = false;
  /**
   * True after a person search and false after a group search; it decides whether onMergeSelected
   * enforces the one-group rule and which search reruns after a merge.
   */
  boolean                                   m_bSinglePatientMode             = false;

  IRxApplication                            m_App;
  private Action                            m_advancedSearchAction;
  private Action                            m_simpleSearchAction;

  
  /**
   * Proxy lookup failure is only logged, so the module still builds its UI but every search and
   * merge relies on m_resourceProxy afterwards.
   */
  public PatientMergeModule(Frame parentFrame, IRxApplication app, IRomexisSession session) {
    m_ParentFrame = parentFrame;
    m_App = app;
    m_session = session;
    try {
      m_resourceProxy = session.getProxy(IResourceProxy.class);
    } catch (Exception e) {
      RxLogWriter.LOG.info("PatientMergeModule:failed to get resource proxy");
      RxLogWriter.LOG.catching(e);
    }
  }

  /**
   * Lays the group search (left) and person search (right) side by side in a horizontal split with
   * equal resize weight, and puts the result panel below in a vertical split that gives 60 percent
   * of extra height to the top.
   */
  @Override
  public void createUI() {
    JPanel advancedSearchPanel = createGroupSearchPanel();
    JPanel simpleSearchPanel = createPersonSearchPanel();

    // Vertical scrolling is turned off for the search panes, so only too-narrow widths scroll.
    JScrollPane advScrollPane = new JScrollPane(advancedSearchPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    JScrollPane simpleScrollPane = new JScrollPane(simpleSearchPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    advScrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
    simpleScrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    JSplitPane patientMergePanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    JSplitPane topPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    topPanel.setLeftComponent(advScrollPane);
    topPanel.setRightComponent(simpleScrollPane);
    topPanel.setResizeWeight(0.5);

    patientMergePanel.setTopComponent(topPanel);
    patientMergePanel.setBottomComponent(createResultPanel());
    patientMergePanel.setResizeWeight(0.60);

    m_MainPanel.add(patientMergePanel);

    // Setting the init flag and reading m_InitUser under the same lock as setUser means a user
    // passed concurrently is either parked and replayed here or assigned directly by setUser,
    // never lost.
    synchronized (this) {
      m_UIInitDone = true;
      // At this point m_UIInitDone is true, so setUser assigns m_CUser instead of parking the user
      // again.
      if (m_InitUser != null)
        setUser(m_InitUser);
    }
  }

  /**
   * create group search panel
   */
  private JPanel createGroupSearchPanel() {

    JLabel titleLabel = createTitleLabel(ResResource.T_PATIENT_MERGE_GROUP_SEARCH);

    // Shared by the Search button and the Enter key binding below; it runs the group search with
    // warning dialogs enabled.
    m_advancedSearchAction = new AbstractAction(ResResource.T_PATIENT_MERGE_SEARCH_BUTTON) {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        RxLogWriter.LOG.debug("Group action");
        onFindDuplicates(true);
      }
    };

    // Built from all group labels plus an empty string array; the attributes the user moves into
    // its chosen list end up in m_DataR, which drives the duplicate search.
    m_criteriaPanel = new ListBuilder(m_lGroupSearchLabels.toArray(), new String[] {}, null, ResResource.L_AVAILABLE_ATTRIBUTES, ResResource.L_ATTRIBUTES_TO_BE_MATCHED_ON, 300);

    // Capping the maximum at the preferred size keeps the enclosing BoxLayout from stretching the
    // builder.
    m_criteriaPanel.setMaximumSize(m_criteriaPanel.getPreferredSize());
    m_criteriaPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    JPanel outerCriteriaPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    
    outerCriteriaPanel.add(m_criteriaPanel);
    outerCriteriaPanel.add(Box.createHorizontalGlue());
    
    JButton button = new JButton(RxText.L_SEARCH);
    button.setAlignmentX(Component.RIGHT_ALIGNMENT);
    button.setAction(m_advancedSearchAction);

    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(button);

    titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    outerCriteriaPanel.setAlignmentX(Component.LEFT_ALIGNMENT); 
    
    JPanel upperPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    upperPanel.add(titleLabel);
    upperPanel.add(PanelFactory.createFillerY(10));
    upperPanel.add(outerCriteriaPanel);
    upperPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
    
    buttonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

    JPanel fullPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    fullPanel.add(upperPanel);
    fullPanel.add(buttonPanel);
    fullPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    // Limits the width to the preferred width while leaving height free, so the horizontal glue
    // added next takes any extra width.
    Dimension maxSize = new Dimension(fullPanel.getPreferredSize().width, fullPanel.getMaximumSize().height);
    fullPanel.setMaximumSize(maxSize);

    JPanel advancedSearchPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    advancedSearchPanel.add(fullPanel);
    advancedSearchPanel.add(Box.createHorizontalGlue());

    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter pressed in any component inside this panel
    // run the group search.
    advancedSearchPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "doAdvancedSearch");
    advancedSearchPanel.getActionMap().put("doAdvancedSearch", m_advancedSearchAction);
    
    return advancedSearchPanel;

  }

  /**
   * create panel for patient level search (one patient entity vs. other)
   */
  private JPanel createPersonSearchPanel() {

    JLabel titleLabel = createTitleLabel(ResResource.T_PATIENT_MERGE_PATIENT_SEARCH);

    // Shared by the Search button and the Enter binding; runs the person search with warning
    // dialogs enabled.
    m_simpleSearchAction = new AbstractAction(ResResource.T_PATIENT_MERGE_SIMPLE_SEARCH_BUTTON) {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        RxLogWriter.LOG.debug("Simple action");
        onSearchMatching(true);
      }
    };

    String[] labels = new String[m_lPersonSearchLabels.size()];
    m_leftFields = new JComponent[m_lPersonSearchLabels.size()];
    m_rightFields = new JComponent[m_lPersonSearchLabels.size()];
    // labelWidth is passed to each field as its column count; textSize caps text input at 100
    // characters.
    int labelWidth = 25;
    int textSize = 100;
    for (int i = 0; i < m_lPersonSearchLabels.size(); i++) {
      String label = m_lPersonSearchLabels.get(i);
      labels[i] = label;
      // Date fields get a GhostTextField that shows the date pattern while empty; the
      // date-of-death branch is also handled here if that label is ever added to the list.
      if (label.equals(ResourceLabels.L_DateOfBirth) || 
          label.equals(ResourceLabels.L_DateOfDeath)) {
        m_leftFields[i] = new GhostTextField(DATE_FORMAT, labelWidth, 0);
        m_rightFields[i] = new GhostTextField(DATE_FORMAT, labelWidth, 0);
      } else if (label.equals(ResourceLabels.L_Gender)) {
        // Prepends an empty entry, so combo index k above zero maps to GENDER_CODES[k - 1] in
        // getPersons and index 0 or -1 means no gender filter.
        String[] genderStrings = new String[ResResource.GENDER_STRINGS.length + 1];
        genderStrings[0] = "";
        for (int j = 0; j < ResResource.GENDER_STRINGS.length; j++) {
          genderStrings[j + 1] = ResResource.GENDER_STRINGS[j];
        }
        m_leftFields[i] = PanelFactory.createComboBox(genderStrings);
        m_rightFields[i] = PanelFactory.createComboBox(genderStrings);
      } else {
        m_leftFields[i] = new RxTextField(labelWidth, 0);
        m_rightFields[i] = new RxTextField(labelWidth, 0);
      }
      // GhostTextField is an RxTextField, so it is caught here too; its overridden setMaxLength is
      // what puts the hint text in for the first time, since its constructor only sets the flag.
      if (m_leftFields[i] instanceof RxTextField)
        ((RxTextField) m_leftFields[i]).setMaxLength(textSize);
      if (m_rightFields[i] instanceof RxTextField)
        ((RxTextField) m_rightFields[i]).setMaxLength(textSize);
      m_leftFields[i].validate();
      m_rightFields[i].validate();
    }

    // Both columns use the same labels, so the left and right sides are two independent queries
    // over the same attributes.
    JPanel leftSearchPanel = PanelFactory.createInputPanel(labels, m_leftFields, null);
    JPanel rightSearchPanel = PanelFactory.createInputPanel(labels, m_rightFields, null);
    JPanel simpleSearchInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    
    simpleSearchInnerPanel.add(leftSearchPanel);
    simpleSearchInnerPanel.add(rightSearchPanel);
    
    JButton clearButton = new JButton(RxText.L_CLEAR);
    // Clearing resets only the input fields; the results table keeps its rows until the next
    // search.
    clearButton.addActionListener(l -> onClearPersonPanels());
    
    JButton searchButton = new JButton(RxText.L_SEARCH);
    searchButton.setAction(m_simpleSearchAction);
    searchButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
    
    JPanel searchButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    searchButtonPanel.add(Box.createHorizontalGlue());
    searchButtonPanel.add(clearButton);
    searchButtonPanel.add(Box.createHorizontalStrut(4));
    searchButtonPanel.add(searchButton);
    
    titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    simpleSearchInnerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    searchButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT); 
  
    JPanel fullPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    fullPanel.add(titleLabel);
    fullPanel.add(PanelFactory.createFillerY(10));
    fullPanel.add(simpleSearchInnerPanel);
    fullPanel.add(Box.createVerticalGlue());
    fullPanel.add(searchButtonPanel);
    fullPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    Dimension maxSize = new Dimension(fullPanel.getPreferredSize().width, fullPanel.getMaximumSize().height);
    fullPanel.setMaximumSize(maxSize);
    
    JPanel simpleSearchPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    simpleSearchPanel.add(fullPanel);
    simpleSearchPanel.add(Box.createHorizontalGlue());

    simpleSearchPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "doSimpleSearch");
    simpleSearchPanel.getActionMap().put("doSimpleSearch", m_simpleSearchAction);

    return simpleSearchPanel;

  }

  private JPanel createResultPanel() {

    // The table is bound to the shared model, so rows are the flattened persons of all groups.
    m_resultTable = new RxTable<MergePatientGroup>(m_tableModelPatientGroup);

    // Shades rows by the parity of their group index, so all rows of one group share a background.
    // With groups of sizes 2 and 3, rows 0 and 1 (group 0) get the tint and rows 2 to 4 (group 1)
    // are white; placeholder rows, where getGroupIndexAt returns -1, keep the default colours.
    m_resultTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
      private static final long serialVersionUID = 1L;
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        int groupIndex = row;
        if (table.getModel() instanceof TableModelPatientGroup) {
          groupIndex = ((TableModelPatientGroup) table.getModel()).getGroupIndexAt(row);
        }
        if (groupIndex >= 0) {
          if (!isSelected) {
            c.setBackground(groupIndex % 2 == 0 ? new Color(0xe8f2fe) : Color.WHITE);
            setForeground(Color.black);
          } else {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
          }
        }
        return c;
      }
    });
    // The select and target columns report Boolean.class, so they use this checkbox renderer with
    // the same group shading.
    m_resultTable.setDefaultRenderer(Boolean.class, new BooleanCellRenderer());

    JScrollPane resultScrollPane = new JScrollPane(m_resultTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // A double-click on any row toggles the whole group: if nobody in it is selected, everyone
    // becomes selected, otherwise everyone is deselected and their target flags cleared.
    m_resultTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent me) {
        JTable table = (JTable) me.getSource();
        Point p = me.getPoint();
        int row = table.rowAtPoint(p);
        if (me.getClickCount() == 2) {
          // The model index is used for the group lookup, so the mapping stays correct if the view
          // reorders rows.
          int tableModelRowIndex = table.convertRowIndexToModel(row);
          MergePatientGroup mpg = ((TableModelPatientGroup) table.getModel()).getPatientGroupAt(tableModelRowIndex);
          if (mpg == null)
            return;
          // Only when the toggle selected the group and no target exists anywhere in the table
          // does the most recently modified person of this group become the target.
          if (mpg.toggleSelectionForAll() &&
              !m_tableModelPatientGroup.isTargetSelected()) {
            mpg.setTargetPatient(mpg.indexOfMostRecentlyModifiedPerson(), true);
          }
          ((TableModelPatientGroup) table.getModel()).fireTableDataChanged();
        }
      }
    });

    JPanel selectAllPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JButton selectAllButton = new JButton(RxText.L_SELECT_ALL);
    // Selects every person of every group, or deselects all if everyone is already selected; see
    // selectOrDeselectAll.
    selectAllButton.addActionListener(e -> m_tableModelPatientGroup.selectOrDeselectAll());
    selectAllButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
    selectAllPanel.add(Box.createHorizontalGlue());
    selectAllPanel.add(selectAllButton);

    JPanel tablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    tablePanel.add(m_resultTable.getTableHeader());
    tablePanel.add(resultScrollPane);

    JButton mergeButton = new JButton(RxText.L_MERGE);
    // Runs all merge checks and the confirmation dialog before anything is changed on the server.
    mergeButton.addActionListener(e -> onMergeSelected());
    
    selectAllPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    tablePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    mergeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    JPanel resultPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    resultPanel.add(Box.createVerticalStrut(4));
    resultPanel.add(selectAllPanel);
    resultPanel.add(Box.createVerticalStrut(4));
    resultPanel.add(tablePanel);
    resultPanel.add(mergeButton);

    return resultPanel;
  }

  /**
   * create title label and set the font and color
   */
  private JLabel createTitleLabel(String sTitle) {
    // Enlarges the label's default font by a factor of 1.5, for example 12 points to 18, and
    // applies a fixed title colour.
    JLabel titleLabel = new JLabel(sTitle);
    Font f = titleLabel.getFont();
    float fs = f.getSize();
    titleLabel.setFont(f.deriveFont((float) (fs * 1.5)));
    titleLabel.setForeground(new Color(55, 100, 130));
    return titleLabel;
  }

  @Override
  public JComponent getMainPanel() {
    return m_MainPanel;
  }

  @Override
  public String getTitle() {
    return ResResource.T_PATIENT_MERGE;
  }

  /**
   * Combo boxes go to index -1, which the searches treat as no gender filter because they need an
   * index above zero. Text fields are emptied through setText; GhostTextField does not override
   * it, so a cleared date field shows its hint again only after its next focus loss.
   */
  private void onClearPersonPanels() {
    JComponent[][] componentTables = {m_leftFields, m_rightFields};
    for (JComponent[] componentArray : componentTables) {
      for (Component comp : componentArray) {
        if (comp instanceof JComboBox) {
          ((JComboBox)comp).setSelectedIndex(-1);
        }
        if (comp instanceof RxTextField) {
          ((RxTextField)comp).setText("");
        }
      }
    }
  }

  /**
   * Runs the group search. Each chosen attribute is turned into its table index in the order of
   * m_DataR; an unmapped attribute aborts with only a log entry, no choice gives an error dialog,
   * and a proxy failure shows the exception message. showWarnings is false when called as the
   * refresh after a merge, which only suppresses the no-patients dialog.
   */
  private void onFindDuplicates(boolean showWarnings) {
    LinkedList<Short> filterIndexes = new LinkedList<Short>();
    for (Object crit : m_criteriaPanel.m_DataR) {
      Short tmp = m_hSearchAttrToTableIDX.get(crit);
      if (tmp == null) {
        RxLogWriter.LOG.info("PatientMergeModule: No mapping for key " + crit);
        return;
      }
      filterIndexes.add(tmp);
    }
    if (filterIndexes.isEmpty()) {
      showMessageDialog(ResResource.MSG_NO_ATTRIBUTES_SELECTED, JOptionPane.ERROR_MESSAGE);
      return;
    }
    List<List<Person>> listOfGroupedPatients;
    try {
      listOfGroupedPatients = m_resourceProxy.getDuplicatePatients(filterIndexes);
    } catch (Exception e1) {
      RxLogWriter.LOG.catching(e1);
      RxLogWriter.LOG.error(e1);
      JOptionPane.showMessageDialog(m_ParentFrame, e1.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }
    ArrayList<MergePatientGroup> mpgl = new ArrayList<MergePatientGroup>();
    for (List<Person> patientGroup : listOfGroupedPatients) {
      // Groups with fewer than two persons are dropped since there is nothing in them to merge.
      if (patientGroup.isEmpty()) {
        continue;
      }
      MergePatientGroup mpg = new MergePatientGroup(patientGroup);
      if (mpg.getPatientCount() < 2)
        continue;
      mpgl.add(mpg);
    }
    if (mpgl.isEmpty() && showWarnings) {
      showMessageDialog(ResResource.MSG_NO_PATIENTS_FOUND);
    }
    ((TableModelPatientGroup) m_resultTable.getModel()).setData(mpgl);
    m_bSinglePatientMode = false;
  }

  /**
   * Merges the selected persons into the target after a chain of checks, each of which logs, shows
   * a message and returns: no patient open in the application, at most one group involved in group
   * mode, at least two persons selected, a target set and that target among the selected.
   */
  private void onMergeSelected() {
    RxLogWriter.LOG.info("PatientMergeModule::onMergeSelected()");
    if (this.m_App.getCurrentPatient() != null) {
      String msg = "Please, close patient first";
      RxLogWriter.LOG.info(msg);
      showMessageDialog(msg);
      return;
    }
    TableModelPatientGroup tmpg = (TableModelPatientGroup) m_resultTable.getModel();
    // In group mode, selections across groups are refused; for example two persons from one group
    // and one from another give a count of 2 and stop here. In person-search mode every person is
    // its own group, so this check is skipped.
    if (!m_bSinglePatientMode && tmpg.getGroupsSelectedCount() > 1) {
      String msg = ResResource.MSG_TOO_MANY_GROUPS_SELECTED;
      RxLogWriter.LOG.info(msg);
      showMessageDialog(msg);
      return;
    }
    List<Person> selectedPatients = tmpg.getSelectedPatients();
    if (selectedPatients.size() <= 1) { // too few patients selected
      String msg = ResResource.MSG_TOO_FEW_PATIENTS_SELECTED;
      RxLogWriter.LOG.info(msg);
      showMessageDialog(msg);
      return;
    }
    // The table-wide target is the first target found walking the groups in list order.
    Person target = tmpg.getTargetPatient();
    if (target == null) { // no target patient set
      String msg = ResResource.MSG_NO_TARGET_PATIENT_SELECTED;
      RxLogWriter.LOG.info(msg);
      showMessageDialog(msg);
      return;
    }
    if (!selectedPatients.contains(target)) { // target patient is not selected for merge
      String msg = ResResource.MSG_TARGET_PATIENT_IS_NOT_SELECTED_FOR_MERGE;
      RxLogWriter.LOG.info(msg);
      showMessageDialog(msg);
      return;
    }
    // Loads the full patient records of every selected person; any proxy exception aborts the
    // merge after logging, with no dialog.
    List<CPatient> patients = new ArrayList<CPatient>();
    for (Person p : selectedPatients) {
      try {
        List<CPatient> patient = m_resourceProxy.selectCPatient(p, false, null, m_App.getCurrentUser().getUserToken());
        if (patient != null) {
          patients.addAll(patient);
        }
      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
        return;
      }
    }
    // If the application reports any of these patients as opened, the merge stops here.
    for (CPatient p : patients) { // all patients must be closed
      if (m_App.checkIfPatientOpened(p)) {
        return;
      }
    }

    // confirmation dialog
    String sConfirm = String.format(ResResource.MSG_PATIENT_MERGE_ARE_YOU_SURE + "\n", selectedPatients.size());
    sConfirm += ResResource.L_MERGE_TARGET + ": ";
    sConfirm += ResourceLabels.L_PatientID + ": " + target.getPersonID() + ", ";
    sConfirm += target.getLastName() +
        ", " + target.getFirstName();
    int result = JOptionPane.showConfirmDialog(m_ParentFrame, sConfirm, ResResource.T_PATIENT_MERGE, JOptionPane.OK_CANCEL_OPTION);
    if (result != JOptionPane.OK_OPTION) {
      return;
    }

    // MERGE SELECTED PATIENTS
    String logMsg = "Merging patients:\n";
    for (Person p : selectedPatients) {
      logMsg += "PersonID: " + p.getPersonID();
      logMsg += "\n";
    }
    logMsg += "\nTarget patient:\n";
    logMsg += "PersonID: " + target.getPersonID();
    logMsg += "\n";
    RxLogWriter.LOG.info(logMsg);
    try {
      // The selected list includes the target, and the acting user's person ID comes from m_CUser.
      // A failure is only logged, so the finished message and refresh below still run.
      m_session.mergePatients(selectedPatients, target, m_CUser.getPersonID());
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    showMessageDialog(ResResource.MSG_PATIENT_MERGING_FINISHED);

    // refresh merge panel
    if (m_bSinglePatientMode) {
      onSearchMatching(false);
    } else {
      onFindDuplicates(false);
    }

    // refresh patient search panel
    IPatientModule patientModule = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
    if (patientModule != null) {
      patientModule.refreshPatientList();
    }
  }

  /* Get persons from JComponent combination panel */
  private ArrayList<Person> getPersons(JComponent[] searchComponents) throws PatientSearchException {
    Person p = new Person();
    for (int i = 0; i < m_lPersonSearchLabels.size(); i++) {
      String sLabel = m_lPersonSearchLabels.get(i);
      if (searchComponents[i] instanceof JComboBox) {
        if (sLabel.equals(ResourceLabels.L_Gender)) {
          // Index 0 is the blank entry and -1 means nothing selected; for example index 2 yields
          // GENDER_CODES[1].
          int selectedIndex = ((JComboBox)searchComponents[i]).getSelectedIndex();
          if (selectedIndex > 0 ) {
            String genderCode = ResResource.GENDER_CODES[selectedIndex - 1];
            RxLogWriter.LOG.debug("Gender code: " + genderCode);
            p.setGender(genderCode);
          }
        }
      } else if (searchComponents[i] instanceof RxTextField) {
        String sSearchStr = ((RxTextField) searchComponents[i]).getText();
        if (sSearchStr == null || sSearchStr.equals("") || sSearchStr.trim().isEmpty())
          continue;
        // The argument is a regular expression character class matching a literal asterisk, so
        // "Sm*th" becomes "Sm%th".
        sSearchStr = sSearchStr.replaceAll("[*]", "%");
        if (sLabel.equals(ResourceLabels.L_PatientID)) {
          // A lone "*" becomes "%" and leaves the ID unset, meaning any ID; anything else must
          // parse as a whole integer, so "12*" (now "12%") raises the invalid-field error.
          if (!sSearchStr.equals("%")) {
            try {
              p.setPersonID(new Integer(sSearchStr));
            } catch (NumberFormatException e) {
              RxLogWriter.LOG.catching(e);
              String msg = ResResource.L_INVALID_FIELD + ": " + ResourceLabels.L_PatientID + " (" + sSearchStr + ")";
              RxLogWriter.LOG.info(msg);
              throw new PatientSearchException(msg);
            }
          }
        } else if (sLabel.equals(ResourceLabels.L_ExternalID)) {
          p.setExternalID(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_FirstName)) {
          p.setFirstName(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_OtherID)) {
          p.setOtherID(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_SecondName)) {
          p.setSecondName(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_ThirdName)) {
          p.setThirdName(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_LastName)) {
          p.setLastName(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_MaidenName)) {
          p.setMaidenName(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_NickName)) {
          p.setNickName(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_NameSuffix)) {
          p.setNameSuffix(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_Initials)) {
          p.setInitials(sSearchStr);
        } else if (sLabel.equals(ResourceLabels.L_DateOfBirth)) {
          // parseDateInt returns -1 on failure, so only a positive date is accepted; wildcards are
          // not supported for dates.
          int date = parseDateInt(sSearchStr);
          if (date > 0) {
            p.setDateOfBirth(date);
          } else {
            String msg = ResResource.L_INVALID_FIELD + ": " + ResourceLabels.L_DateOfBirth + " (" + sSearchStr + ")";
            RxLogWriter.LOG.info(msg);
            throw new PatientSearchException(msg);
          }
        } else if (sLabel.equals(ResourceLabels.L_DateOfDeath)) {
          int date = parseDateInt(sSearchStr);
          if (date > 0) {
            p.setDateOfDeath(date);
          } else {
            String msg = ResResource.L_INVALID_FIELD + ": " + ResourceLabels.L_DateOfDeath + " (" + sSearchStr + ")";
            RxLogWriter.LOG.info(msg);
            throw new PatientSearchException(msg);
          }
        } else if (sLabel.equals(ResourceLabels.L_Occupation)) {
          p.setOccupation(sSearchStr);
        } else {
          String msg = "PatientMergeModule:getPersons: Unknown label: " + sLabel;
          RxLogWriter.LOG.info(msg);
          throw new PatientSearchException(ResResource.L_INVALID_FIELD + ": " + sLabel);
        }
      }
    }
    ArrayList<Person> personList = new ArrayList<Person>();
    try {
      // Only the non-blank fields set on p act as filters in this patient selection.
      ArrayList<CPatient> patients = m_resourceProxy.selectCPatient(p, false, null, m_App.getCurrentUser().getUserToken());
      for (CPatient patient : patients) {
        personList.add(patient.getPerson());
      }
      if (patients.isEmpty()) {
        // PatientSearchException extends Throwable, not Exception, so this throw is not caught by
        // the catch block below and reaches the caller with the no-patients message.
        throw new PatientSearchException(ResResource.MSG_NO_PATIENTS_FOUND);
      }
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
      throw new PatientSearchException(e.getMessage());
    }
    return personList;
  }

  /**
   * Search for patients matching the left and/or right search fields. Fill the bottom JTable with results.
   */
  private void onSearchMatching(boolean showWarnings) {

    // Check if any values have been entered in the form panels.
    boolean noLeftValuesEntered = true;
    boolean noRightValuesEntered = true;

    // A side counts as filled if any text field has non-blank text or the gender combo index is
    // above zero; GhostTextField returns an empty string while its hint shows, so the hint does
    // not count as input.
    for (int i = 0; i < this.m_leftFields.length; i++) {
      if (this.m_leftFields[i] instanceof RxTextField) {
        if (!((RxTextField)this.m_leftFields[i]).getText().trim().isEmpty()) {
          noLeftValuesEntered = false;
          break;
        }
      } else if (this.m_leftFields[i] instanceof JComboBox) {
        if (((JComboBox)this.m_leftFields[i]).getSelectedIndex() > 0) {
          noLeftValuesEntered = false;
          break;
        }
      }
    }

    for (int i = 0; i < this.m_rightFields.length; i++) {
      if (this.m_rightFields[i] instanceof RxTextField) {
        if (!((RxTextField)this.m_rightFields[i]).getText().trim().isEmpty()) {
          noRightValuesEntered = false;
          break;
        }
      } else if (this.m_rightFields[i] instanceof JComboBox) {
        if (((JComboBox)this.m_rightFields[i]).getSelectedIndex() > 0) {
          noRightValuesEntered = false;
          break;
        }
      }
    }

    // Nothing entered on either side gives an error dialog and leaves the table unchanged.
    if (noLeftValuesEntered && noRightValuesEntered) {
      showMessageDialog(RxText.E_REQ_FIELD_MISSING, JOptionPane.ERROR_MESSAGE);
      return;
    }
    List<Person> personListLeft = new ArrayList<Person>();
    List<Person> personListRight = new ArrayList<Person>();
    // Each side is searched independently; a failure on one side shows a message prefixed with
    // that side's name when warnings are on and leaves that side's list empty, while the other
    // side's results are still shown.
    try {
      if (!noLeftValuesEntered) {
        personListLeft = getPersons(m_leftFields);
      }
    } catch (PatientSearchException e) {
      String msg = ResResource.L_SEARCH_FIELDS_LEFT + ":\n ";
      msg += e.getMessage();
      if (showWarnings)
        showMessageDialog(msg);
    }
    try {
      if (!noRightValuesEntered) {
        personListRight = getPersons(m_rightFields);
      }
    } catch (PatientSearchException e) {
      String msg = ResResource.L_SEARCH_FIELDS_RIGHT + ":\n ";
      msg += e.getMessage();
      if (showWarnings)
        showMessageDialog(msg);
    }
    ArrayList<Person> personList = new ArrayList<Person>();
    if (personListLeft != null)
      personList.addAll(personListLeft);
    if (personListRight != null)
      personList.addAll(personListRight);
    //make sure each item is unique
    HashSet<Integer> personIDs = new HashSet<Integer>();
    ListIterator<Person> it = personList.listIterator();
    while (it.hasNext()) {
      Person itp = it.next();
      if (!personIDs.add(itp.getPersonID())) {
        it.remove();
      }
    }

    // Each person becomes its own one-person group, so row shading alternates per person and
    // onMergeSelected skips the one-group rule.
    ArrayList<MergePatientGroup> lmpg = new ArrayList<MergePatientGroup>();
    for (Person p : personList) {
      MergePatientGroup mpg = new MergePatientGroup();
      mpg.addPatient(p);
      lmpg.add(mpg);
    }
    ((TableModelPatientGroup) m_resultTable.getModel()).setData(lmpg);
    m_bSinglePatientMode = true;
  }

  /**
   * parse date from yyyy-MM-dd
   */
  private int parseDateInt(String sStr) {

    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    Date date2 = null;
    try {
      date2 = sdf.parse(sStr);
      if (date2 == null) {
        String msg = "Could not parse date from String: " + sStr;
        RxLogWriter.LOG.info(msg);
        return -1;
      }
    } catch (ParseException e) {
      RxLogWriter.LOG.catching(e);
      return -1;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date2);
    return RxTimeTools.getDateInt(cal);
  }

  @Override
  public void setUser(CUser cuser) {
    synchronized (this) {
      if (!m_UIInitDone) {
        m_InitUser = cuser;
        return;
      }
    }
    m_CUser = cuser;
  }

  /**
   * Shows an information dialog titled with the module title, parented to the frame so it stays
   * over it.
   */
  public void showMessageDialog(String msg) {
    showMessageDialog(msg, JOptionPane.INFORMATION_MESSAGE);
  }
  public void showMessageDialog(String msg, int messageType) {
    JOptionPane.showMessageDialog(m_ParentFrame, msg, ResResource.T_PATIENT_MERGE, messageType);
  }

  /**
   * Checkbox renderer for the select and target columns; one instance is reused for every Boolean
   * cell, so all state is reset on each call. The GridBagLayout, zero margin and centre alignment
   * keep the box centred in the cell.
   */
  private static class BooleanCellRenderer extends JCheckBox implements TableCellRenderer {
    private static final long serialVersionUID = 1L;

    public BooleanCellRenderer() {
      super();
      this.setLayout(new GridBagLayout());
      this.setMargin(new Insets(0, 0, 0, 0));
      this.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      if (value instanceof Boolean) {
        setSelected(((Boolean) value).booleanValue());
      }
      // Same group shading as the default renderer, except that placeholder rows are shaded too:
      // getGroupIndexAt returns -1 for them and -1 % 2 is -1 in Java, so they are white.
      int groupIndex = row;
      if (table.getModel() instanceof TableModelPatientGroup) {
        groupIndex = ((TableModelPatientGroup) table.getModel()).getGroupIndexAt(row);
      }
      if (!isSelected) {
        this.setBackground(groupIndex % 2 == 0 ? new Color(0xe8f2fe) : Color.WHITE);
        setForeground(Color.black);
      } else {
        setForeground(table.getSelectionForeground());
        setBackground(table.getSelectionBackground());
      }
      // A focused cell uses the selection colours even if its row is not selected.
      if (hasFocus) {
        setForeground(table.getSelectionForeground());
        setBackground(table.getSelectionBackground());
      }

      // Without opacity the checkbox would not paint the background colours set above.
      setOpaque(true);
      return this;
    }
  }

  /*
   * Text field that shows a grey hint while empty and unfocused
   */
  private class GhostTextField extends RxTextField implements FocusListener {

    private static final long   serialVersionUID = 1L;
    private final Color         foregroundColor;
    private Color               ghostColor       = Color.LIGHT_GRAY;
    private final String        hint;
    private boolean             showingHint;

    public GhostTextField(final String hint, final int columns, final int alignment) {
      super(columns, alignment);
      // Captured before any hint colour is applied, so focusGained can restore the field's normal
      // text colour.
      foregroundColor = getForeground();
      this.hint = hint;
      showingHint = true;
      super.addFocusListener(this);
    }

    @Override
    public void focusGained(FocusEvent e) {
      // getText is empty both when the hint is showing and when the field is really empty; either
      // way the field is cleared and set to normal colour for typing.
      if (getText().isEmpty()) {
        super.setText("");
        showingHint = false;
        setForeground(foregroundColor);
      }
    }

    @Override
    public void focusLost(FocusEvent e) {
      // Puts the hint back only if the user left the field empty; typed text is kept.
      if (getText().isEmpty()) {
        super.setText(hint);
        setForeground(ghostColor);
        showingHint = true;
      }
    }

    @Override
    public String getText() {
      return showingHint ? "" : super.getText();
    }

    @Override
    public void setMaxLength(int nMaxLength) {
      // The base setMaxLength runs first; then, while the field is empty, the hint is shown, which
      // is how the field first displays it.
      super.setMaxLength(nMaxLength);
      if (getText().isEmpty()) {
        super.setText(hint);
        setForeground(ghostColor);
        showingHint = true;
      }
    }
  }

  /**
   * Row state for one person: the person plus its merge-selected flag and merge-target flag. New
   * entries start unselected and not target.
   */
  private class PersonBooleanTriplet {
    public Person person;
    public boolean selected;
    public boolean target;

    public PersonBooleanTriplet(Person p, boolean selected) {
      this.person = p;
      this.selected = selected;
      this.target = false;
    }

    @Override
    public String toString() {
      return "Person: " + person.toString() + " (selected=" + selected + ", target= " + target + ")";
    }
  };

  /**
   * A set of candidate persons shown as consecutive table rows; the model derives each row's
   * person index from the group sizes, so the list order here is the row order.
   */
  private class MergePatientGroup {

    // mutable list to allow sorting
    private List<PersonBooleanTriplet> m_patients = new ArrayList<PersonBooleanTriplet>();

    public MergePatientGroup() {
    }

    public MergePatientGroup(List<Person> persons) {
      for (Person p : persons) {
        addPatient(p);
      }
    }

    public void addPatient(Person p) {
      m_patients.add(new PersonBooleanTriplet(p, false));
    }

    /**
     * An index out of range is logged and gives null, which getColumnValueAtPatient turns into an
     * empty cell.
     */
    public Person getPatientAt(int index) {
      try {
        return m_patients.get(index).person;
      } catch (IndexOutOfBoundsException e) {
        RxLogWriter.LOG.catching(e);
        return null;
      }
    }

    /**
     * Returns the first person flagged as target; the model keeps at most one target across the
     * table.
     */
    public Person getTargetPatient() {
      for (PersonBooleanTriplet pbt : m_patients) {
        if (pbt.target)
          return pbt.person;
      }
      return null;
    }

    public PersonBooleanTriplet getTripletAt(int index) {
      try {
        return m_patients.get(index);
      } catch (IndexOutOfBoundsException e) {
        RxLogWriter.LOG.catching(e);
        return null;
      }
    }

    // get number of persons in this patient group
    public int getPatientCount() {
      return m_patients == null ? 0 : m_patients.size();
    }

    // get selected patients for merge in this group
    public List<Person> getSelectedPatients() {
      List<Person> list = new ArrayList<Person>();
      for (int i = 0; i < m_patients.size(); i++) {
        if (m_patients.get(i).selected)
          list.add(m_patients.get(i).person);
      }
      return list;
    }

    // get number of patients selected for merge in this group
    public int getSelectedPatientsCount() {
      int i = 0;
      for (PersonBooleanTriplet pbt : m_patients) {
        if (pbt.selected)
          i++;
      }
      return i;
    }

    /**
     * Finds the person with the newest update date, comparing update time only when dates tie; a
     * later entry replaces the current best only if strictly newer, so on a full tie the earlier
     * entry wins. For (date 5, time 10), (5, 12) and (4, 20) the result is index 1; an empty group
     * gives -1.
     */
    private int indexOfMostRecentlyModifiedPerson() {
      if (m_patients.isEmpty()) {
        return -1;
      }
      PersonBooleanTriplet max = null;
      for (int i = 0; i < m_patients.size(); i++) {
        if (i == 0) { // first
          max = m_patients.get(i);
        } else {
          PersonBooleanTriplet tmp = m_patients.get(i);
          if (tmp.person.getUpdatedDate() >= max.person.getUpdatedDate()) { // date is not older
            if (tmp.person.getUpdatedDate() > max.person.getUpdatedDate()) { // date is more recent
              max = tmp;
            } else { // dates are equal, compare time also
              if (tmp.person.getUpdatedTime() > max.person.getUpdatedTime()) { // time is more recent
                max = tmp;
              }
            }
          }
        }
      }
      // PersonBooleanTriplet does not override equals, so indexOf finds this exact entry.
      return m_patients.indexOf(max);
    }

    public boolean isSelected(int idx) {
      return m_patients.get(idx).selected;
    }

    /**
     * Selecting leaves target flags as they are, while deselecting also clears them, so a
     * deselected person is never left as target.
     */
    public void setAllSelected(boolean setSelected) {
      ListIterator<PersonBooleanTriplet> it = m_patients.listIterator();
      while (it.hasNext()) {
        PersonBooleanTriplet pbt = it.next();
        pbt.selected = setSelected;
        if (!setSelected) { // selection status lost - unset target as well
          pbt.target = setSelected;
        }
      }
    }

    public void setSelected(int idx, boolean val) {
      m_patients.get(idx).selected = val;
    }

    public void setTargetPatient(int idx, boolean val) {
      m_patients.get(idx).target = val;
    }

    /**
     * Reorders rows within the group; because the model computes row positions on every call, each
     * person keeps its flags when it moves.
     */
    public void sortData(Comparator<PersonBooleanTriplet> c) {
      if (m_patients != null && m_patients.size() > 0) {
        Collections.sort(m_patients, c);
      }
    }

    /**
     * If anyone is selected, the whole group is deselected (targets cleared); otherwise the whole
     * group is selected. Returns the new state so the caller can choose a target.
     */
    public boolean toggleSelectionForAll() {
      boolean setSelected = true;
      if (getSelectedPatientsCount() > 0) {
        setSelected = false;
      }
      setAllSelected(setSelected);
      return setSelected;
    }

    @Override
    public String toString() {
      String str = "Group of " + this.getPatientCount() + " patients:\n";
      for (int i = 0; i < m_patients.size(); i++) {
        str += "\t" + m_patients.get(i).toString();
      }
      return str;
    }
  }

  /**
   * Patient group table model for patient merge panel table
   */
  private class TableModelPatientGroup extends RxTableModel<MergePatientGroup> {

    private static final long   serialVersionUID     = 1L;

    /**
     * Internal column IDs, independent of display order; m_colNumbers maps each displayed column
     * to one of them.
     */
    private static final int    COL_ID               = 1;
    private static final int    COL_LastName         = 2;
    private static final int    COL_FirstName        = 3;
    private static final int    COL_SecondName       = 4;
    private static final int    COL_ThirdName        = 5;
    private static final int    COL_BirthDate        = 6;
    private static final int    COL_Age              = 7;
    private static final int    COL_Gender           = 8;
    private static final int    COL_MergeSelect      = 9;
    private static final int    COL_ExternalID       = 10;
    private static final int    COL_OtherID          = 11;
    private static final int    COL_MergeTarget      = 12;
    private static final int    COL_Occupation       = 13;
    private static final int    COL_Language         = 14;
    private static final int    COL_Nationality      = 15;
    /**
     * Widths passed to ColumnData for the matching column types.
     */
    private static final int    CW_NAME_PART         = 100;
    private static final int    CW_ID                = 60;
    private static final int    CW_DATE              = 20;
    private static final int    CW_AGE               = 10;
    private static final int    CW_GENDER            = 10;
    private static final int    CW_MergeSelect       = 10;
    private static final int    CW_Occupation        = 60;
    private static final int    CW_Language          = 10;
    private static final int    CW_Nationality       = 10;

    /**
     * holds value COL_xxxx for every column
     */
    private int[]          m_colNumbers;

    /**
     * Display order of the columns; for example column 0 is the PersonID column and maps to COL_ID
     * in createColumns.
     */
    protected String[]     m_ColumnHeaders          = {ResourceLabels.L_PersonID, ResourceLabels.L_ExternalID, ResourceLabels.L_OtherID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResourceLabels.L_SecondName, ResourceLabels.L_ThirdName, ResourceLabels.L_DateOfBirth, ResourceLabels.L_Gender, ResourceLabels.L_Occupation, ResourceLabels.L_LanguageID, ResourceLabels.L_Nationality, ResResource.L_MERGE_SELECT, ResResource.L_MERGE_TARGET};

    /**
     * Starts with ten null groups, which getRowCount counts as ten blank rows; getValueAt returns
     * null for them because no group can be found.
     */
    @SuppressWarnings({"rawtypes"})
    public TableModelPatientGroup() {
      createColumns(m_ColumnHeaders);
      //create an initially empty list
      LinkedList<MergePatientGroup> emptyList = new LinkedList<MergePatientGroup>();
      for (int i = 0; i < 10; i++) {
        emptyList.add(null);
      }
      setData(emptyList);
    }

    /**
     * Column types based on column headers
     */
    @Override
    protected void createColumns(String[] columnHeaders) {
      m_colNumbers = new int[columnHeaders.length];
      RxTableModel<MergePatientGroup>.ColumnData[] columns = new RxTableModel.ColumnData[columnHeaders.length];
      int nWidth = 0;
      int nAlign = 0;
      String strTitle = null;
      for (int n = 0; n < columnHeaders.length; n++) {

        nAlign = SwingConstants.LEFT;
        strTitle = columnHeaders[n];

        // Match column headers with mapped numeric values
        if (columnHeaders[n].equals(ResourceLabels.L_PersonID)) {
          m_colNumbers[n] = COL_ID;
          nWidth = CW_ID;
        }
        if (columnHeaders[n].equals(ResourceLabels.L_ExternalID)) {
          m_colNumbers[n] = COL_ExternalID;
          nWidth = CW_ID;
        }
        if (columnHeaders[n].equals(ResourceLabels.L_OtherID)) {
          m_colNumbers[n] = COL_OtherID;
          nWidth = CW_ID;
        } else if (columnHeaders[n].equals(ResourceLabels.L_LastName)) {
          m_colNumbers[n] = COL_LastName;
          nWidth = CW_NAME_PART;
        } else if (columnHeaders[n].equals(ResourceLabels.L_FirstName)) {
          m_colNumbers[n] = COL_FirstName;
          nWidth = CW_NAME_PART;
        } else if (columnHeaders[n].equals(ResourceLabels.L_SecondName)) {
          m_colNumbers[n] = COL_SecondName;
          nWidth = CW_NAME_PART;
        } else if (columnHeaders[n].equals(ResourceLabels.L_ThirdName)) {
          m_colNumbers[n] = COL_ThirdName;
          nWidth = CW_NAME_PART;
        } else if (columnHeaders[n].equals(ResourceLabels.L_DateOfBirth)) {
          m_colNumbers[n] = COL_BirthDate;
          nWidth = CW_DATE;
        } else if (columnHeaders[n].equals(ResResource.L_AGE)) {
          m_colNumbers[n] = COL_Age;
          nWidth = CW_AGE;
          strTitle = ResResource.L_AGE;
        } else if (columnHeaders[n].equals(ResourceLabels.L_Gender)) {
          m_colNumbers[n] = COL_Gender;
          nWidth = CW_GENDER;
        } else if (columnHeaders[n].equals(ResResource.L_MERGE_SELECT)) {
          m_colNumbers[n] = COL_MergeSelect;
          nWidth = CW_MergeSelect;
        } else if (columnHeaders[n].equals(ResResource.L_MERGE_TARGET)) {
          m_colNumbers[n] = COL_MergeTarget;
          nWidth = CW_MergeSelect;
        } else if (columnHeaders[n].equals(ResourceLabels.L_Occupation)) {
          m_colNumbers[n] = COL_Occupation;
          nWidth = CW_Occupation;
        } 
        else if (columnHeaders[n].equals(ResourceLabels.L_LanguageID)) {
          m_colNumbers[n] = COL_Language;
          nWidth = CW_Language;
        }
        else if (columnHeaders[n].equals(ResourceLabels.L_Nationality)) {
          m_colNumbers[n] = COL_Nationality;
          nWidth = CW_Nationality;
        } 
        columns[n] = new ColumnData(strTitle, nWidth, nAlign);
      }

      m_columns = columns;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (m_colNumbers[columnIndex] == COL_MergeSelect || 
          m_colNumbers[columnIndex] == COL_MergeTarget) {
        return Boolean.class;
      } else {
        return super.getColumnClass(columnIndex);
      }

    }

    /**
     * Returns the display value of one person field for a displayed column; a null person, an
     * unset birth date (0 or less) or a formatting failure all give an empty string, and the
     * language column shows the localized language name.
     */
    protected Object getColumnValueAtPatient(int columnIndex, Person p) {
      if (p != null && columnIndex <= m_colNumbers.length) {
        switch (m_colNumbers[columnIndex]) {
          case COL_ID :
            return new Integer(p.getPersonID()).toString();
          case COL_ExternalID :
            return p.getExternalID();
          case COL_FirstName :
            return p.getFirstName();
          case COL_LastName :
            return p.getLastName();
          case COL_SecondName :
            return p.getSecondName();
          case COL_ThirdName :
            return p.getThirdName();
          case COL_OtherID :
            return p.getOtherID();
          case COL_Occupation :
            return p.getOccupation();
          case COL_Language :
            return getLocalizedLanguage(p.getLanguageID());
          case COL_Nationality :
            return p.getNationality();
          case COL_BirthDate :
            if (p.getDateOfBirth() <= 0) {
              return "";
            }
            try {
              return RxTimeTools.formatDate(p.getDateOfBirth());
            } catch (Exception e) {
              return "";
            }
          case COL_Gender :
            return p.getGender();
          default :
            return "";
        }
      }
      return "";
    }

    /**
     * Walks the groups, adding each size to a running total until it passes the row. With sizes
     * [2, 3], row 3 gives a total of 2 after group 0, then 5 after group 1, so the result is 1. A
     * null first group (placeholder data) gives -1.
     */
    public int getGroupIndexAt(int modelRowIndex) {
      int mpgIndex = 0;
      int patientCount = 0;
      MergePatientGroup mpg = m_listData.get(mpgIndex);
      if (mpg == null) {
        return -1;
      }
      patientCount = mpg.getPatientCount();
      while (modelRowIndex > (patientCount - 1)) {
        mpg = m_listData.get(++mpgIndex);
        patientCount += mpg.getPatientCount();
      }
      return mpgIndex;
    }

    /**
     * Counts groups with at least one selected person; onMergeSelected uses it to keep a
     * group-mode merge within one group.
     */
    public int getGroupsSelectedCount() {
      int nGroups = 0;
      for (MergePatientGroup mpg : m_listData) {
        if (mpg != null && mpg.getSelectedPatientsCount() > 0) {
          nGroups++;
        }
      }
      return nGroups;
    }

    /**
     * Looks the code up in the parallel code and name arrays; an unknown code is returned
     * unchanged.
     */
    private String getLocalizedLanguage(String languageID) {
      List<String> lanIDArray = Arrays.asList(ResLanguage.LANGUAGE_CODES);
      if(lanIDArray.contains(languageID)) {
        int index = lanIDArray.indexOf(languageID);
        return ResLanguage.LANGUAGE_STRINGS[index];
      }
      return languageID;
    }

    /**
     * When getGroupIndexAt returns -1, get(-1) throws IndexOutOfBoundsException, which is caught
     * here and turned into null.
     */
    public MergePatientGroup getPatientGroupAt(int modelIndex) {
      if (m_listData == null) {
        return null;
      }

      try {
        return m_listData.get(getGroupIndexAt(modelIndex));
      } catch (IndexOutOfBoundsException e) {
        return null;
      }
    }

    /**
     * Subtracts the sizes of all earlier groups from the row. With sizes [2, 3], row 3 gives 3 - 2
     * = 1, the second person of group 1.
     */
    public int getPatientIndexAt(int modelRowIndex) {
      if (modelRowIndex < 0) {
        return -1;
      }
      int mpgIndex = 0;
      int patientCount = 0;
      MergePatientGroup mpg = m_listData.get(mpgIndex);
      if (mpg == null) {
        return -1;
      }
      while ((patientCount + mpg.getPatientCount() - 1) < modelRowIndex) {
        patientCount += mpg.getPatientCount();
        mpg = m_listData.get(++mpgIndex);
      }
      return modelRowIndex - patientCount;
    }

    /**
     * List of patients holds lists of possible merge patients.
     */
    @Override
    public int getRowCount() {
      if (m_listData == null) {
        return 0;
      }
      int count = 0;
      for (MergePatientGroup mpg : m_listData) {
        // null groups are kept for empty table creation only
        if (mpg != null) {
          count += mpg.getPatientCount();
        } else {
          count++;
        }
      }
      return count;
    }

    /**
     * Collects selected persons from every group in table order, skipping placeholder nulls.
     */
    public List<Person> getSelectedPatients() {
      List<Person> lPatients = new ArrayList<Person>();
      if (m_listData == null) {
        return lPatients;
      }
      for (MergePatientGroup mpg : m_listData) {
        if (mpg != null) {
          lPatients.addAll(mpg.getSelectedPatients());
        }
      }
      return lPatients;
    }
    
    /**
     * Returns the first target found in group order, or null if nobody is target.
     */
    public Person getTargetPatient() {
      Person result = null;
      for (MergePatientGroup mpg : m_listData) {
        if ((result = mpg.getTargetPatient()) != null) {
          break;
        }
      }
      return result;
    }

    /**
     * Only the select and target checkboxes can be edited; all other columns follow the base
     * model.
     */
    @Override
    public boolean isCellEditable(int nRow, int nCol) {
      if (m_colNumbers[nCol] == COL_MergeSelect || 
          m_colNumbers[nCol] == COL_MergeTarget) {
        return true;
      }
      return super.isCellEditable(nRow, nCol);
    }
    
    private boolean isTargetSelected() {
      return (getTargetPatient() != null);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      MergePatientGroup mpg = getPatientGroupAt(rowIndex);
      int patientIdx = getPatientIndexAt(rowIndex);
      if (mpg == null) {
        return null;
      }
      if (m_colNumbers[columnIndex] == COL_MergeSelect) {
        return mpg.isSelected(patientIdx);
      } else if (m_colNumbers[columnIndex] == COL_MergeTarget) {
        return mpg.getTripletAt(patientIdx).target;
      } else {
        return getColumnValueAtPatient(columnIndex, mpg.getPatientAt(patientIdx));
      }
    }

    @Override
    public boolean removeRow(Object ob) {
      if (ob == null || !(ob instanceof MergePatientGroup))
        return false;
      if (m_listData != null && m_listData.remove(ob)) {
        setData(m_listData);
        return true;
      }
      return false;
    }
    
    /**
     * If every group is fully selected, everyone is deselected, which also clears targets;
     * otherwise everyone is selected. While placeholder null groups are in the list it returns
     * without changing anything.
     */
    public void selectOrDeselectAll() {
      boolean allSelected = true;
      for (MergePatientGroup mpg : m_listData) {
        if (mpg == null) {
          return;
        }
        if (mpg.getSelectedPatientsCount() < mpg.getPatientCount()) {
          allSelected = false;
          break;
        }
      }
      for (MergePatientGroup mpg : m_listData) {
        mpg.setAllSelected(!allSelected);
      }
      fireTableDataChanged();
    }

    @Override
    public void setData(AbstractList<MergePatientGroup> data) {
      super.setData(data);
      fireTableDataChanged();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      if (m_colNumbers[columnIndex] == COL_MergeSelect) {
        if (aValue instanceof Boolean) {
          MergePatientGroup mpg = getPatientGroupAt(rowIndex);
          if (mpg == null) {
            return;
          }
          int index = getPatientIndexAt(rowIndex);
          mpg.setSelected(index, (Boolean) aValue);
          if (!isTargetSelected() && (Boolean) aValue) {
            mpg.setTargetPatient(index, (Boolean) aValue);
          }
          if (!(Boolean) aValue) {
            mpg.setTargetPatient(index, (Boolean) aValue);
          }
          fireTableDataChanged();
        }
      } else if (m_colNumbers[columnIndex] == COL_MergeTarget) {
        if (aValue instanceof Boolean) {
          // Checking a target box first clears the target on every row through recursive calls
          // with false, so only one target remains in the whole table.
          if ((Boolean) aValue == true) {
            for (int i = 0; i < this.getRowCount(); i++) {
              setValueAt(new Boolean(false), i, columnIndex);
            }
          }
          MergePatientGroup mpg = getPatientGroupAt(rowIndex);
          if (mpg == null) {
            return;
          }
          int index = getPatientIndexAt(rowIndex);
          mpg.setTargetPatient(index, (Boolean) aValue);
          fireTableCellUpdated(rowIndex, columnIndex);
          // A new target is also checked for merge through the select column; at that point a
          // target exists, so the select branch does not change the target again.
          if ((Boolean)aValue) {
            for (int j = 0; j < m_colNumbers.length; j++) {
              if (m_colNumbers[j] == COL_MergeSelect) {
                setValueAt((Boolean)aValue, rowIndex, j);
              }
            }
          }
        }
      } else {
        super.setValueAt(aValue, rowIndex, columnIndex);
      }
    }

    @Override
    public void sortData() {
      if (m_listData == null || m_listData.isEmpty())
        return;

      for (MergePatientGroup mpg : m_listData) {
        mpg.sortData(new PersonBooleanTripletComparator(m_nSortCol, m_bSortAsc));
      }

      if (m_listData != null && m_listData.size() > 0) {
        Collections.sort(m_listData, new MergePatientGroupComparator(m_nSortCol, m_bSortAsc));
      }

      fireTableDataChanged();
    }

    /**
     * Orders whole groups by the first person of each, which after the per-group sort is the
     * group's first value in the chosen direction; null groups sort before all others.
     */
    private class MergePatientGroupComparator implements Comparator<MergePatientGroup> {

      protected int m_nSortCol;
      protected boolean m_bSortAsc;

      public MergePatientGroupComparator(int nSortCol, boolean bSortAsc) {
        m_nSortCol = nSortCol;
        m_bSortAsc = bSortAsc;
      }

      @Override
      public int compare(MergePatientGroup mpg1, MergePatientGroup mpg2) {
        if (mpg1 == null && mpg2 == null)
          return 0;
        if (mpg1 == null)
          return -1;
        if (mpg2 == null)
          return 1;

        // compare attributes of the first person in each group
        PersonBooleanTriplet pbt1 = mpg1.getTripletAt(0);
        PersonBooleanTriplet pbt2 = mpg2.getTripletAt(0);

        PersonBooleanTripletComparator pbtc = new PersonBooleanTripletComparator(m_nSortCol, m_bSortAsc);
        return pbtc.compare(pbt1, pbt2);
      }
    }

    /**
     * Orders persons by the column chosen for sorting, mapped through m_colNumbers to a column ID.
     * Numbers compare by difference, strings through StrTools.safeCompare, language by localized
     * name so the order matches the displayed text, and the select column by its flag; any other
     * column compares as equal, and descending order negates the result.
     */
    private class PersonBooleanTripletComparator implements Comparator<PersonBooleanTriplet> {

      protected int m_nSortCol;
      protected boolean m_bSortAsc;

      public PersonBooleanTripletComparator(int nSortCol, boolean bSortAsc) {
        m_nSortCol = nSortCol;
        m_bSortAsc = bSortAsc;
      }

      @Override
      public int compare(PersonBooleanTriplet pbt1, PersonBooleanTriplet pbt2) {
        if (pbt1 == null && pbt2 == null)
          return 0;
        if (pbt1 == null)
          return -1;
        if (pbt2 == null)
          return 1;

        Person p1 = pbt1.person;
        Person p2 = pbt2.person;
        if (p1 == null && p2 == null)
          return 0;
        if (p1 == null)
          return -1;
        if (p2 == null)
          return 1;
        int result = 0;
        switch (m_colNumbers[m_nSortCol]) {
          case COL_BirthDate :
            result = p1.getDateOfBirth() - p2.getDateOfBirth();
            break;
          case COL_ID :
            result = p1.getPersonID() - p2.getPersonID();
            break;
          case COL_ExternalID :
            result = StrTools.safeCompare(p1.getExternalID(), p2.getExternalID());
            break;
          case COL_FirstName :
            result = StrTools.safeCompare(p1.getFirstName(), p2.getFirstName());
            break;
          case COL_LastName :
            result = StrTools.safeCompare(p1.getLastName(), p2.getLastName());
            break;
          case COL_SecondName :
            result = StrTools.safeCompare(p1.getSecondName(), p2.getSecondName());
            break;
          case COL_ThirdName :
            result = StrTools.safeCompare(p1.getThirdName(), p2.getThirdName());
            break;
          case COL_OtherID :
            result = StrTools.safeCompare(p1.getOtherID(), p2.getOtherID());
            break;
          case COL_Occupation :
            result = StrTools.safeCompare(p1.getOccupation(), p2.getOccupation());
            break;
          case COL_Language:
            result = StrTools.safeCompare(getLocalizedLanguage(p1.getLanguageID()), getLocalizedLanguage(p2.getLanguageID()));
            break;
          case COL_Nationality :
            result = StrTools.safeCompare(p1.getNationality(), p2.getNationality());
            break;
          case COL_Gender :
            result = StrTools.safeCompare(p1.getGender(), p2.getGender());
            break;
          case COL_MergeSelect :
            result = Boolean.compare(pbt1.selected, pbt2.selected);
            break;
          default :
            result = 0;
        }
        return m_bSortAsc ? result : -result;
      }
    }
  }

  // Catch such search exceptions that can be shown to the user as such
  private class PatientSearchException extends Throwable {

    private static final long serialVersionUID = 1L;

    public PatientSearchException(String msg) {
      super(msg);
    }
  }

}
