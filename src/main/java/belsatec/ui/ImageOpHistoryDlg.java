/*
 * Undecorated, non-modal dialog listing an image's edit history. Row 0 is the original image, and
 * the following rows are the operations with status 1 or 5. The selected row marks the last active
 * operation. When the user selects a row, the listener turns the distance from m_lastActiveIndex
 * into an undo or redo count on the UndoController. The controller reports back through undoDone,
 * redoDone or revertToOriginalDone, which reset the cursor and rebuild the list. updateLists
 * detaches the selection listener while refilling, so its own reselection does not start undo or
 * redo. close deregisters from the controller, and clear drops all references.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * Dialog listing the operations applied to an image, used to undo and redo them.
 */
@SuppressWarnings("serial")
public class ImageOpHistoryDlg extends RxDialog implements IUndoListener {
  // ====================================================
  // Fields and Properties (1. Static, 2. Instance)
  // ====================================================

  private static final boolean IS_MODAL = false;
  /**
   * The same resource text is used as the window title and as the label in the custom title bar,
   * because the dialog is undecorated.
   */
  private static final String TITLE = ResImg.T_IMAGE_OPERATIONS;
  private static final int WIDTH = 200, HEIGHT = 300;
  /**
   * Set only by the Frame constructor. Without it, cursor changes affect only m_BasePanel.
   */
  private Component m_Owner;
  private UndoController m_UndoController;
  /**
   * List row of the last active operation (0 = original). It stays -1 until updateLists first
   * runs, and selection changes are measured against it.
   */
  private int m_lastActiveIndex = -1;
  private JList m_List;
  private ListSelectionListener m_listSelectionListener;
  private JScrollPane m_ListScroll;
  private CDecodedImage m_CDImage;
  /**
   * Optional outer scroll pane that receives forwarded mouse wheel events. Set through
   * setParentScrollPanel.
   */
  private JScrollPane m_ParentScrollPane;
  JPanel m_TitlePanel;
  JPanel m_BasePanel;

  // ====================================================
  // Constructors/Destructors
  // ====================================================

  /**
   * @param cdimage
   * @param undoController
   */
  public ImageOpHistoryDlg(CDecodedImage cdimage, UndoController undoController) {
    // Owner-less variant. Unlike the Frame constructor, it does not position the dialog relative
    // to an owner.
    super();
    // Any failure while building is logged and swallowed, so the caller may get a partly built
    // dialog.
    try {
      m_CDImage = cdimage;
      m_UndoController = undoController;
      if (m_UndoController != null) {
        // Registering first lets the controller's done callbacks rebuild the list and reset the
        // cursor.
        m_UndoController.addListener(this);
      }
      createGui();
      updateLists(true);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("ImageOpHistoryDlg: constructor: ", ex);
    }
  }

  /**
   * @param owner
   * @param cdimage
   * @param undoController
   */
  public ImageOpHistoryDlg(Frame owner, CDecodedImage cdimage, UndoController undoController) {
    super(owner, TITLE, IS_MODAL);
    try {
      m_Owner = owner;
      m_CDImage = cdimage;
      m_UndoController = undoController;
      if (m_UndoController != null) {
        m_UndoController.addListener(this);
      }
      createGui();
      setLocationRelativeTo(m_Owner);
      updateLists(true);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("ImageOpHistoryDlg: constructor: ", ex);
    }
  }

  // ====================================================
  // RxDialog implementation
  // ====================================================

  private void createGui() {
    final Container contentPane = getContentPane();
    setBackground(LAFConstants.GREY6);
    getContentPane().setBackground(LAFConstants.GREY6);

    m_TitlePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    JPanel titleSubPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

    JLabel title = new JLabel(TITLE);
    title.setAlignmentY(Component.TOP_ALIGNMENT);
    titleSubPanel.add(title);
    titleSubPanel.add(Box.createHorizontalGlue());

    // The close button runs close(), so the controller listener is removed before disposal.
    final AbstractAction action = new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        close();
      }

    };
    UITools.addButton(action, ResImg.loadIcon("i_image_close_16.png"), //$NON-NLS-1$
        null, "RandomCloseButton", true,
        titleSubPanel);

    m_TitlePanel.add(titleSubPanel);

    JLabel info = new JLabel(ResImg.L_CLICK_TO_EDIT_HISTORY);
    m_TitlePanel.add(info);

    JPanel listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    DefaultListModel model = new DefaultListModel();
    m_List = new JList(model);
    m_List.setCellRenderer(new OpListRenderer(true));
    m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_listSelectionListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent ev) {
        // Acts only on the final event of a selection gesture, so a drag across rows makes one
        // undo or redo call.
        if (ev.getValueIsAdjusting()) {
          return; // Ignore all but last ListSelectionEvents
        }
        ListSelectionModel listModel = (ListSelectionModel)m_List.getSelectionModel();
        final int newIndex = listModel.getLeadSelectionIndex();
        if (newIndex >= 0) {
          // Row 0 is the original image, so selecting it reverts everything instead of undoing a
          // counted number of steps.
          if (newIndex == 0) {
            // Special case, revert to original
            m_UndoController.revertToOriginal();
          } else if (newIndex > m_lastActiveIndex) {
            if (m_UndoController != null) {
              // Redo count is the row distance. For example, with the last active row at 2,
              // selecting row 5 calls redo(3), and selecting row 1 calls undo(1).
              final int times = newIndex - m_lastActiveIndex;
              if (times > 0) {
                // The wait cursor is reset in the controller's done callbacks, not here.
                setWaitCursor();
                m_UndoController.redo(times);
              }
            }
          } else if (newIndex < m_lastActiveIndex) {
            if (m_UndoController != null) {
              final int times = m_lastActiveIndex - newIndex;
              if (times > 0) {
                setWaitCursor();
                m_UndoController.undo(times);
              }
            }
          }
        }
      }
    };
    ListSelectionModel listModel = (ListSelectionModel)m_List.getSelectionModel();
    listModel.addListSelectionListener(m_listSelectionListener);

    // Clicking row 0 when it is already selected changes no selection, so no selection event
    // fires. This handler covers that case by reverting again, but only while the image is
    // pseudo-colored or contrast-optimized.
    m_List.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent me) {
        if (m_UndoController != null) {
          if (m_CDImage != null) {
            if (m_List.getSelectedIndex() == 0) {
              if (m_CDImage.isPseudoColored() || m_CDImage.isOptimizeContrast()) {
                m_UndoController.revertToOriginal();
              }
            }
          }
        }
      }
    });
    listPanel.add(m_List, BorderLayout.CENTER);
    m_ListScroll = new JScrollPane();
    m_ListScroll.getViewport().add(listPanel);
    listPanel.setOpaque(false);
    m_ListScroll.getViewport().setOpaque(false);
    m_ListScroll.setOpaque(false);
    m_ListScroll.setAlignmentY(Component.TOP_ALIGNMENT);
    m_ListScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ListScroll.getViewport().setBackground(listPanel.getBackground());
    m_ListScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    m_ListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    m_ListScroll.getVerticalScrollBar().setUnitIncrement(10);

    m_BasePanel = new JPanel();
    m_BasePanel.setLayout(new BorderLayout());
    m_BasePanel.add(m_TitlePanel, BorderLayout.CENTER);
    m_BasePanel.add(m_ListScroll, BorderLayout.CENTER);

    contentPane.add(m_BasePanel);

    PanelFactory.setDockedLookAndFeelToChildren(m_BasePanel);

    // Must run before pack(), because pack makes the dialog displayable and decoration can no
    // longer be changed after that.
    setUndecorated(true);

    m_ListScroll.setBorder(null);
    m_ListScroll.getViewport().setBorder(null);

    m_ListScroll.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        // Wheel events on the list are passed to the outer scroll pane when one is set, so
        // scrolling over an embedded history still moves the surrounding view.
        final Dimension vd = listPanel.getVisibleRect().getSize();
        final Dimension pd = listPanel.getSize();

        // Pass the wheel event on to the parent scroll pane
        if (vd.height <= pd.height && m_ParentScrollPane != null) {
          m_ParentScrollPane.dispatchEvent(e);
        }
      }
    });

    pack();
  }

  /**
   * Lets a caller embed the dialog's content panel in another container.
   */
  public JPanel getBasePanel() {
    return m_BasePanel;
  }



  /**
   * Hides the title panel, which holds both the close button and the hint label.
   */
  public void hideLowerButtons() {
    m_TitlePanel.setVisible(false);
  }

  @Override
  public void onOK() {
  }

  @Override
  public int getHelpCode() {
    return 0;
  }

  // ====================================================
  // Methods
  // ====================================================

  private void setWaitCursor() {
    if (m_Owner != null) {
      m_Owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    m_BasePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  private void setDefaultCursor() {
    if (m_Owner != null) {
      m_Owner.setCursor(Cursor.getDefaultCursor());
    }
    m_BasePanel.setCursor(Cursor.getDefaultCursor());
  }

  /**
   * @param cdimage
   */
  public void setCDecodedImage(CDecodedImage cdimage) {
    // Switching the image rebuilds the list at once without firing undo or redo.
    m_CDImage = cdimage;
    updateLists();
  }

  public void updateLists() {
    updateLists(false);
  }

  /**
   * Refills the list with the original image and the active and overwritten operations.
   */
  private void updateLists(final boolean firstCall) {
    try {
      LinkedList<CImageOp> opList = null;
      if (m_CDImage != null) {
        if (m_CDImage.getCImage() != null) {
          opList = m_CDImage.getCImage().getImageOps();
        }
      }
      if (opList == null) {
        opList = new LinkedList<CImageOp>();
      }

      ListSelectionModel listModel = (ListSelectionModel)m_List.getSelectionModel();
      // The selection listener is detached first, because clearing the model and reselecting fire
      // selection events that the listener would otherwise turn into undo or redo calls.
      listModel.removeListSelectionListener(m_listSelectionListener);
      DefaultListModel model = (DefaultListModel)m_List.getModel();

      model.clear();
      // The original-image entry always occupies row 0, so operation rows start at 1 and an empty
      // history leaves only this row selected.
      model.addElement(ResBase.L_ORIGINAL_IMAGE);
      int status;
      int lastActiveIndex = 0;
      int index = 0;
      for (CImageOp op : opList) {
        status = op.getStatus();
        // Only statuses 1 and 5 are listed, and only status 1 advances the active row. For
        // example, statuses [1, 1, 5, 3] give rows Original, op, op, op(5). The last active row is
        // 2, and the status-3 operation is not shown.
        if ((status == 1) || (status == 5)) {
          model.addElement(op);
          index++;
          if (status == 1) {
            lastActiveIndex = index;
          }
        }
      }
      // Stored so the next user selection can compute its undo or redo distance from this row.
      m_lastActiveIndex = lastActiveIndex;
      listModel.setSelectionInterval(lastActiveIndex, lastActiveIndex);
      listModel.addListSelectionListener(m_listSelectionListener);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("ImageOpHistoryDlg: updateList(): ", ex);
    }
  }

  /**
   * Must be called instead of a plain dispose so the controller stops calling back into a disposed
   * dialog.
   */
  public void close() {
    if (m_UndoController != null) {
      m_UndoController.removeListener(this);
    }
    dispose();
  }

  /**
   * All three controller callbacks do the same thing: restore the cursor set by setWaitCursor,
   * then rebuild the list from the image's new operation statuses.
   */
  @Override
  public void revertToOriginalDone() {
    setDefaultCursor();
    updateLists();
  }

  @Override
  public void undoDone() {
    setDefaultCursor();
    updateLists();
  }

  @Override
  public void redoDone() {
    setDefaultCursor();
    updateLists();
  }

  public void update() {
    updateLists();
  }

  /**
   * @param sp
   */
  public void setParentScrollPanel(JScrollPane sp) {
    m_ParentScrollPane = sp;
  }

  /**
   * Drops the image, controller and parent scroll pane and detaches the listener. After this, the
   * list is empty and selections no longer reach any controller.
   */
  public void clear() {
    m_CDImage = null;
    m_UndoController = null;
    m_ParentScrollPane = null;
    ListSelectionModel listModel = (ListSelectionModel)m_List.getSelectionModel();
    listModel.removeListSelectionListener(m_listSelectionListener);
    DefaultListModel model = (DefaultListModel)m_List.getModel();
    model.clear();
    m_listSelectionListener = null;
  }
}
