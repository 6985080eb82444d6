/*
 * Builds and drives a side panel showing the surgery segment tree: bone segments with annexes such
 * as implants, nerves and surface overlays, each row ending in delete, visibility and selection
 * icons. The constructor lays out the panel and a hidden message window, but the tree exists only
 * after initSegmentTree, which builds it from the container's model, wires mouse, popup and
 * drag-and-drop handling, and expands all rows. Presses are hit-tested against the icon strip and
 * routed to the visibility, delete and selection methods. Their state lives in the segments' own
 * flags and the tree's highlighted rows, and refreshTreeNow rebuilds the model after structural
 * changes.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.vecmath.Matrix4d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.SegmentTreeObjectBrowserGroup;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentTreeModel;
import sellemex.tools.SurgeryOperators;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

public class SegmentTreePanel
    extends JPanel
  
{
  private ActionController                    m_Controller;

  private SurgeryContainer                    m_SurgeryContainer;

  private SurgeryUI                           ui_;

  private JPanel                              m_SegmentTreeModelPanel;
  private JPanel                              innerTreePanel                = null;

  private SegmentTreeObjectBrowserGroup       m_SegmentTreeObjGrp;

  private SegmentTree                         m_SegmentTree;
  private SegmentTreeModel                    m_SegmentTreeModel;
  private SegmentSelectionModel				  m_SegmentSelectionModel;
  
  private TreeSelectionListener               m_TreeListener;

  protected TreeTransferHandler               m_TreeTransferHandler;
  protected JPopupMenu                        m_popupMenu;
  protected JMenuItem                         m_menuItemJoin, m_menuItemRename; 

  private JWindow                             messagePopUp_;

  private RendererPanelRT                     m_RendererPanel;

  private ArrayList<CBoneSegment>			 selectedSegments = null;
  private ArrayList<CBoneSegment> 			 manuallySelectedSegments_ = null;
  
  /**
   * Lower bounds for updateDimension: a requested width or height below these is ignored for that
   * axis.
   */
  private Dimension minimum_dim_ = new Dimension(350, 900);
  /**
   * Current panel size, handed to the tree panel and the SegmentTree at creation and later
   * modified in place by updateDimension rather than replaced.
   */
  private Dimension dim_ = new Dimension(350, 900);
  /**
   * Row height in pixels given to the cell renderer, so every tree row, and with it the icon strip
   * hit-tested in mousePressed, uses this height.
   */
  private int rowHeight_ = 27;
  /**
   * Created in initSegmentTree, so it stays null until that method has run.
   */
  private TransparentBgTreeCellRenderer renderer_;

  MessagePane messagePanel_;

  /**
   * Order matters here: the object browser group must exist before the tree panel is set as its
   * custom element, and the group's base panel is the only child added to this panel. The tree
   * itself is not built yet; callers must invoke initSegmentTree before using any tree-dependent
   * method.
   */
  public SegmentTreePanel(SurgeryUI ui, SurgeryContainer surgeryContainer, ActionController controller,
      RendererPanelRT rendererPanel)
  {

    this.m_SurgeryContainer = surgeryContainer;
    this.m_Controller = controller;
    this.ui_ = ui;
    this.m_RendererPanel = rendererPanel;

    m_SegmentTreeObjGrp = new SegmentTreeObjectBrowserGroup(m_SurgeryContainer, ui_, dim_.width);
    m_SegmentTreeModelPanel = createSegmentTreePanel(dim_);
    m_SegmentTreeObjGrp.setCustomElementPanel(m_SegmentTreeModelPanel);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setOpaque(false);
    setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    setAlignmentX(Component.CENTER_ALIGNMENT);
    add(m_SegmentTreeObjGrp.getBasePanel());

    // Prepares a borderless always-on-top window holding a fixed hint text; it starts hidden and
    // is centred on the screen, and every press on the tree hides it again.
    messagePanel_ = new MessagePane();
    messagePanel_.setMessage("Move to correct segment");
    messagePopUp_ = new JWindow();
    messagePopUp_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    messagePopUp_.add(messagePanel_);
    messagePopUp_.pack();
    messagePopUp_.setVisible(false);
    messagePopUp_.setLocationRelativeTo(null);
    messagePopUp_.setAlwaysOnTop(true);
  }

  /**
   * Each axis is checked separately against minimum_dim_, e.g. with a 350x900 minimum, a call with
   * (500, 600) adopts width 500 but keeps the old height. A width change is passed to the
   * renderer, so initSegmentTree must have run before the width grows; the tree is then rebuilt
   * and re-expanded.
   */
  public void updateDimension(int width, int height)
  {
    if (width >= minimum_dim_.width)
    {
      dim_.width = width;
      renderer_.updateWidth(width);    
	}
    if (height >= minimum_dim_.height)
    {
    	dim_.height = height;
    }
    
    refreshTreeNow();
  }

  /**
   * Returns a panel fixed at dim (minimum, preferred and maximum all equal) containing a scroll
   * pane around innerTreePanel, which is stored in the field so initSegmentTree can later put the
   * tree into it.
   */
  protected JPanel createSegmentTreePanel(Dimension dim)
  {
    JPanel segmentTreePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    segmentTreePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    segmentTreePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    segmentTreePanel.setAlignmentY(Component.TOP_ALIGNMENT);
    segmentTreePanel.setOpaque(true);
    segmentTreePanel.setVisible(true);
    segmentTreePanel.setMinimumSize(dim);
    segmentTreePanel.setPreferredSize(dim);
    segmentTreePanel.setMaximumSize(dim);

    RxLogWriter.LOG.debug("createSegmentTreePanel: " + dim);

    innerTreePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    innerTreePanel.setMinimumSize(dim);
    innerTreePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    innerTreePanel.setOpaque(true);
    innerTreePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

    JScrollPane sp = PanelFactory.wrapInAScrollPane(null, true);
    sp.getViewport().add(innerTreePanel);
    sp.getViewport().setOpaque(false);
    sp.setCursor(null);
    // Both scroll bars are given zero size, so no bar is drawn; the vertical one still scrolls by
    // wheel in 12-pixel steps, while horizontal scrolling is switched off entirely.
    sp.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
    sp.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
    sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setOpaque(false);
    sp.setBorder(BorderFactory.createEmptyBorder());
    sp.getVerticalScrollBar().setUnitIncrement(12);

    segmentTreePanel.add(sp);

    return segmentTreePanel;
  }

  public TreeTransferHandler getTreeTransferHandler()
  {
    return m_TreeTransferHandler;
  }

  public SegmentTree getSegmentTree()
  {
    return m_SegmentTree;
  }
  
  public SegmentSelectionModel getSegmentSelectionModel()
  {
	  return m_SegmentSelectionModel;
  }

  public void clearObjectBrowserGroups()
  {
    m_SegmentTreeObjGrp.clearElements();
  }

  /**
   * Can be called again to rebuild: the old tree is removed from innerTreePanel and a new transfer
   * handler, tree, renderer, popup menu and selection model replace the previous ones. The steps
   * run in this order so the tree is fully configured before being added, refreshed, wrapped in a
   * SegmentSelectionModel and expanded.
   */
  public void initSegmentTree()
  {
    for (Component comp : innerTreePanel.getComponents())
    {
      innerTreePanel.remove(comp);
    }

    // The same handler serves drag-and-drop in the tree and is passed to SurgeryOperators when
    // joining segments, so it must exist before either is used.
    m_TreeTransferHandler = new TreeTransferHandler(m_Controller, ui_, m_SurgeryContainer);

    SegmentTreeModel treeModel = m_SurgeryContainer.getSegmentTreeModel();
    m_SegmentTree = new SegmentTree(treeModel, dim_);

    TreeSelectionListener tsl = new TreeSelectionListener()
    {
      @Override
      public void valueChanged(TreeSelectionEvent evt)
      {
        m_SegmentTree.treeDidChange();
      }
    };

    MouseListener ml = new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        int x = e.getX();
        int y = e.getY();
        // The closest row is used, so a press below the last row still resolves to that row and -1
        // only occurs when the tree has no rows.
        int selRow = m_SegmentTree.getClosestRowForLocation(x, y);

        if(selRow != -1 )
        {
          // Icons at the right edge of the row: delete, eye (visibility), check box (selection)
          Rectangle bounds = m_SegmentTree.getRowBounds(selRow);
          // Icon zones are measured back from the row width, e.g. with a 350-pixel row the delete
          // zone is 260 to 290, the eye 290 to 320 and the check box above 320. Presses exactly on
          // a boundary such as x = 290 match no zone and fall through to plain row selection.
          int iconWidth = 30;
          int deleteIconBeginX = bounds.width - 3 * iconWidth;
          int eyeIconBeginX = bounds.width - 2 * iconWidth;
          int cbIconBeginX = bounds.width - iconWidth;

          boolean onCheckBoxIconArea = x > cbIconBeginX;
          boolean onEyeIconArea = (x > eyeIconBeginX && x < cbIconBeginX);
          boolean onDeleteIconArea = (x > deleteIconBeginX && x < eyeIconBeginX);
          boolean outside = x < bounds.x || x > bounds.x + bounds.width || y < bounds.y
              || y >= bounds.y + bounds.height;

          TreePath path = m_SegmentTree.getPathForRow(selRow);
          TreePath[] paths = { path };

          // The eye toggles visibility and triggers a new raytrace; delete rebuilds the tree only
          // when something was actually removed; the check box goes through setSegmentSelection,
          // which updates highlighted rows rather than the JTree selection.
          if (onEyeIconArea)
          {
            toggleSelectionVisibility(paths);
            m_RendererPanel.updateRaytracing();
            m_SegmentTree.repaint();
          } else if (onDeleteIconArea)
          {
            boolean somethingDeleted = deleteSelection(paths);
            if (somethingDeleted)
              refreshTreeNow();
          } else if (onCheckBoxIconArea)
          {
            setSegmentSelection(paths);
          } else
          {
            m_SegmentTree.setSelectionPath(path);
          }
        }
      }

      // Clearing the JTree selection on every release means that selection only lasts from press
      // to release; the lasting selection state is kept in the segments' selected flags and
      // highlighted rows.
      @Override
      public void mouseReleased(MouseEvent e)
      {
        int somethingSelected = m_SegmentTree.getSelectionCount();
        if (somethingSelected > 0)
          m_SegmentTree.clearSelection();
      }

    };

    m_SegmentTree.addMouseListener(ml);
    
    m_SegmentTree.setModel(treeModel);
    m_SegmentTree.setDragEnabled(true);
    m_SegmentTree.setDropMode(DropMode.ON_OR_INSERT);
    m_SegmentTree.setTransferHandler(m_TreeTransferHandler);
    m_SegmentTree.getSelectionModel().setSelectionMode(
        TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    m_SegmentTree.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    m_SegmentTree.setExpandsSelectedPaths(false);
    m_SegmentTree.setScrollsOnExpand(true);
    m_SegmentTree.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_SegmentTree.setRootVisible(false);

    // Selection border and background colours are nulled below so the JTree's own selection is not
    // painted; selected rows are instead shown through setHighLightedRows.
    renderer_ = new TransparentBgTreeCellRenderer(dim_.width, rowHeight_, m_SurgeryContainer
        .getCephContainer());

    renderer_.setBorderSelectionColor(null);
    renderer_.setBackgroundSelectionColor(null);
    m_SegmentTree.setCellRenderer(renderer_);

    m_popupMenu = new JPopupMenu();
    m_menuItemJoin = new JMenuItem("Join sub segments as one");
    m_menuItemJoin.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The confirmation and the join run on a new thread, not on the event dispatch thread, so
        // the event dispatch thread is not held while the join works.
        Thread outOfEDT = new Thread()
        {
          @Override
          public void run()
          {
            boolean doOperationStepsExist = m_SurgeryContainer.doOperationStepsExist();
            String confirmMsg = "Are you sure you want to join the segments into one? This operation cannot be undone.";
            if (doOperationStepsExist)
            {
              // Joining replaces the segment structure, so all operation steps are deleted after a
              // confirmed join; the warning is extended when such steps exist.
              confirmMsg += "<br /><br />Please note that all Saved Positions created so far will also be lost.";
            }
            String confirmMsgHtml = "<html>"+confirmMsg+"</html>";
            final int res = JOptionPane.showConfirmDialog(ui_.getDialogOwner(), confirmMsgHtml,
                ResImg3D.MSG_WARNING, JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.YES_OPTION)
            {
              RxLogWriter.LOG.debug("DEBUG: Joining segments...");
              joinSubSegmentsOfSelectedAsOne();
              m_SurgeryContainer.deleteAllOperationSteps(m_SurgeryContainer.getRootSegment());
              ui_.updateOperationStepObjectBrowser();
            } else
            {
              RxLogWriter.LOG.debug("DEBUG: Joining segments cancelled by user");
            }
          }
        };
        outOfEDT.start();
      }
    });
        
    // The join item is only added to the popup when the surgery development property is set; the
    // rename item is always present.
    boolean surgeryDevEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_SURGERY_DEV);
  
    if (surgeryDevEnv)
    {
      m_popupMenu.add(m_menuItemJoin);
    }
    
    m_menuItemRename = new JMenuItem("Rename segment");
    m_menuItemRename.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        RxLogWriter.LOG.debug("DEBUG: Rename segment...");
        Thread outOfEDT = new Thread()
        {
          @Override
          public void run()
          {
            renameSegment();
          } 
        };
        outOfEDT.start();
      }
    });
    m_popupMenu.add(m_menuItemRename);

    

    MouseMotionListener listener = new MouseMotionListener()
    {
      public void mouseMoved(MouseEvent me)
      {
      }

      public void mouseDragged(MouseEvent e)
      {
      }
    };

    m_SegmentTree.addMouseMotionListener(listener);
    
    // Every press hides the message window. A right press on a segment row selects that row and
    // opens the popup at the cursor; a right press on an annex row does nothing, and one outside
    // any row hides the popup.
    m_SegmentTree.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent me)
      {
        messagePopUp_.setVisible(false);
        RxLogWriter.LOG.debug("Segment tree mouse press..");
        if(SwingUtilities.isRightMouseButton(me))
        {
          Point p = me.getPoint();
          
          TreePath pathForLocation = m_SegmentTree.getPathForLocation(p.x, p.y);
          if(pathForLocation != null)
          {
            Object node = pathForLocation.getLastPathComponent();
            if(node != null && node instanceof CBoneSegment)
            {
              CBoneSegment selectedSegmentInTree = (CBoneSegment) node;
              RxLogWriter.LOG.debug("Right click, valittu "+selectedSegmentInTree.getName() );
              m_SegmentTree.setSelectionPath(pathForLocation);
              m_popupMenu.pack();
              m_popupMenu.validate();
              m_popupMenu.show(me.getComponent(), me.getX(), me.getY());
            }
          }
          else
          {
            m_popupMenu.setVisible(false);
          }
        }
      }
    });
    
    
    
    
    // Removes itself before calling onTreeSelectionChanged so selection changes made inside that
    // handler do not re-enter it, and re-adds itself in finally so an exception still leaves it
    // attached. It is not attached here; enableTreeSelectionListener attaches it.
    m_TreeListener = new TreeSelectionListener()
    {
      @Override
      public void valueChanged(TreeSelectionEvent e)
      {
        try
        {
          m_SegmentTree.removeTreeSelectionListener(m_TreeListener);
          onTreeSelectionChanged(e);
        }
        catch (Exception e2)
        {
          RxLogWriter.LOG.error(e2);
        }
        finally
        {
          m_SegmentTree.addTreeSelectionListener(m_TreeListener);
        }
      }
    };
    
    
    innerTreePanel.add(m_SegmentTree);

    treeModel.refreshTree();

    innerTreePanel.validate();
    m_SegmentTreeModelPanel.validate();
    
    
    // Created after the tree has its model, renderer and listeners, since it is built on the
    // finished tree.
    m_SegmentSelectionModel = new SegmentSelectionModel(m_SegmentTree);
    

    expandAllNodes(m_SegmentTree);
  }

  /**
   * The row count is re-read after every expansion because expanding adds rows, e.g. two rows
   * where row 0 reveals three children grow to five, and the loop goes on into the new rows, so
   * every level gets expanded.
   */
  private void expandAllNodes(SegmentTree tree)
  {
    int j = tree.getRowCount();
    int i = 0;
    while (i < j)
    {
      tree.expandRow(i);
      i += 1;
      j = tree.getRowCount();
    }
  }

  /**
   * Segment paths flip the segment's visibility, push the new value to all descendant segments and
   * update the 3D view; the root segment is never toggled. updatedObjects keeps a segment listed
   * twice in one call from being flipped back. Annex paths flip their surface overlay or, when
   * there is none, their implant, and notify the controller.
   */
  public void toggleSelectionVisibility(TreePath[] selectionPaths)
  {
    ArrayList<Object> updatedObjects = new ArrayList<Object>();
    
    for (TreePath treePath : selectionPaths)
    {
      Object node = treePath.getLastPathComponent();
      CBoneSegment selectedSegment = null;
      if (node != null)
      {
        if (node instanceof CBoneSegment)
        {
          selectedSegment = (CBoneSegment) node;
        } else if (node instanceof SegmentAnnex)
        {
          SegmentAnnex annex = (SegmentAnnex) node;
          RxLogWriter.LOG.debug("SurgeryUI: Change Visibility: Selected node was annex of type: " + annex.getType());

          CSurfaceOverlay csurf = annex.getSurfaceOverlay();
          CImplant cimplant = annex.getCimplant();

          if (csurf != null)
          {
            boolean newVisibilityVal = !csurf.isVisible();
            csurf.setVisible(newVisibilityVal);
            int ids[] = { csurf.getId() };
            m_Controller.setSurfaceOverlayVisibility(ids, newVisibilityVal, false);
  
          } else if (cimplant != null)
          {
            boolean newVisibilityVal = !cimplant.isVisible();
            cimplant.setVisible(newVisibilityVal);
            int ids[] = { cimplant.getImplantId() };
            m_Controller.setImplantVisibility(ids, newVisibilityVal);
          }

          // Walks the path from its leaf upwards to the nearest enclosing bone segment and
          // refreshes only that segment's listeners, so the owner of the annex picks up the
          // change.
          for (int i = 0; i < treePath.getPathCount(); i++)
          {
            Object o = treePath.getPathComponent(treePath.getPathCount()  - 1 - i);
            if (o instanceof CBoneSegment)
            {
              ((CBoneSegment) o).refreshListeners();

              break;
            }
          }

          
          
        }
      }
      if (selectedSegment != null && !updatedObjects.contains(node))
      {
        if (!selectedSegment.isRootSegment())
        {
          boolean newVisibilityVal = !selectedSegment.isVisible();
          selectedSegment.setVisible(newVisibilityVal);
          updatedObjects.add(node);
  
          // Make children's visibility reflect parent's visibility
          ArrayList<CBoneSegment> childSegments = selectedSegment.getChildSegmentsRecursively(true);
          for (CBoneSegment segment : childSegments)
          {
            segment.setVisible(newVisibilityVal);
          }
  
          ui_.updateJ3DObjectVisibility(selectedSegment, newVisibilityVal);
        }
      }
    }
  }

  /**
   * Only IMPLANT, NERVE and ROOTS annexes can be deleted and each needs a confirmation. A surface
   * overlay is offered first; if declined, an implant on the same annex is offered next. The
   * method returns true on the first deletion, so at most one object is removed per call, and
   * false when nothing was deleted or the user declined.
   */
  private boolean deleteSelection(TreePath[] selectionPaths)
  {
    for (TreePath treePath : selectionPaths)
    {
      Object node = treePath.getLastPathComponent();
      if (node != null && node instanceof SegmentAnnex)
      {
        SegmentAnnex annex = (SegmentAnnex) node;
        if (annex.getType() == SegmentAnnex.Type.IMPLANT ||
            annex.getType() == SegmentAnnex.Type.NERVE || 
            annex.getType() == SegmentAnnex.Type.ROOTS)
        {
          CImplant cimplant = annex.getCimplant();
          CSurfaceOverlay csurf = annex.getSurfaceOverlay();
          int opt = JOptionPane.NO_OPTION;
          if (csurf  != null)
          {
            opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE + " " + annex.toString() + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
            if (opt == JOptionPane.YES_OPTION)
            {
              CBoneSegment s = m_SurgeryContainer.getOwnerSegmentOfSurfaceOverlay(csurf.getId());
              m_SurgeryContainer.removeSegmentModelsFromView(s, csurf, true);
              return true;
            }
          }
          
          if (cimplant != null)
          {
            opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE + " " + annex.toString() + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
            if (opt == JOptionPane.YES_OPTION)
            {
              Vector<Integer> ids = new Vector<Integer>();
              ids.add(cimplant.getImplantId());
              m_Controller.deleteImplantsWithId(ids);
              m_SurgeryContainer.removeImplantModelFromSegmentListeners(cimplant.getImplantId());
              return true;
            }
          }
        }
      }
    }

    return false;
  }
  
  /**
   * Converts each segment into its full tree path and feeds them to setSegmentSelection. A null or
   * empty list yields an empty array, which clears every selection flag and highlight.
   */
  public void setSegmentSelectionManually(ArrayList<CBoneSegment> segments)
  {
  
	  ArrayList<TreePath> manualSelectionPaths = new ArrayList<TreePath>();
	  if(segments != null)
	  {
		  if(segments.size() > 0)
		  {
			  for(CBoneSegment segment : segments)
			  {
				  ArrayList<Object> treePathObjs = segment.getTreePathRecursively();
				  Object[] treePathObjsArray = treePathObjs.toArray(new Object[0]);
				  TreePath treePath = new TreePath(treePathObjsArray);
				  manualSelectionPaths.add(treePath);
				  
			  }
		  }
	  }
	  TreePath[] selectionPaths = manualSelectionPaths.toArray(new TreePath[0]);
	  setSegmentSelection(selectionPaths);
  }

  /**
   * Does nothing before initSegmentTree has built the tree. Otherwise the container rebuilds its
   * tree model, the tree takes the new model and every row is expanded again, since a fresh model
   * starts collapsed.
   */
  public void refreshTreeNow()
  {
    if (m_SegmentTree != null)
    {
      m_SurgeryContainer.initTreeModel();

      SegmentTreeModel treeModel = m_SurgeryContainer.getSegmentTreeModel();
      m_SegmentTree.setModel(treeModel);

      refreshTreePanels();
      if (m_SegmentTree != null && m_SegmentTree.getRowCount() > 0)
      {
        // getRowCount is re-evaluated on each pass, so rows revealed by expanding earlier ones are
        // also expanded.
        for (int i = 0; i < m_SegmentTree.getRowCount(); i++)
          m_SegmentTree.expandRow(i);
      }
    }
  }

  public void refreshTreePanels()
  {
    SegmentTreeModel treeModel = m_SurgeryContainer.getSegmentTreeModel();
    treeModel.refreshTree();

    innerTreePanel.validate();
    m_SegmentTreeModelPanel.validate();
  }

  
  /**
   * Sets the flag on the segment and on every descendant segment, and returns the tree paths of
   * all of them plus one path per annex child. Paths come in post-order: a segment's children
   * first, its own path last. A null segment gives an empty list. Children that are not bone
   * segments are treated as SegmentAnnex.
   */
  public ArrayList<TreePath> setSegmentSelectedRecursively(CBoneSegment segment, boolean isSelected)
  {
	  ArrayList<TreePath> treePaths = new ArrayList<TreePath>();
	  if(segment == null)
	  {
		  return treePaths;
	  }
	  segment.setSelected(isSelected);
	  
	  ArrayList<Object> treePathObjs = segment.getTreePathRecursively(); 
	  
	  if(segment.getChildren() != null)
	  {
		  if(!segment.getChildren().isEmpty())
		  {
			  for(ISegmentTreeElem childElem : segment.getChildren())
			  {
				  if(childElem instanceof CBoneSegment)
				  {
					  ArrayList<TreePath> subTreePaths = setSegmentSelectedRecursively((CBoneSegment) childElem, isSelected);
					  if(subTreePaths != null)
					  {
						  treePaths.addAll(subTreePaths);
					  }
				  }
				  else
				  {
					  SegmentAnnex annex = (SegmentAnnex) childElem;
					  
					  // An annex path is the owning segment's path with the annex appended,
					  // matching the path the tree shows for that annex row.
					  ArrayList<Object> annexTreePathObjs = new ArrayList<Object>();
					  annexTreePathObjs.addAll(treePathObjs); 
					  annexTreePathObjs.add(childElem);
					  if(annexTreePathObjs != null)
					  {
						  Object[] treePathObjsArray = annexTreePathObjs.toArray(new Object[0]);
						  TreePath treePath = new TreePath(treePathObjsArray);
						  treePaths.add(treePath);
					  }
				  }
				  
			  }
		  }
	  }
	  
	  if(treePathObjs != null)
	  {
		  Object[] treePathObjsArray = treePathObjs.toArray(new Object[0]);
		  TreePath treePath = new TreePath(treePathObjsArray);
		  treePaths.add(treePath);
	  }
	  
	  return treePaths;
	  
  }
  
  public void onTreeSelectionChanged(TreeSelectionEvent e)
  {
  }

  public ArrayList<CBoneSegment> getManuallySelectedSegments() 
  {
	  return manuallySelectedSegments_;
  }

  public void disableTreeSelectionListener()
  {
    m_SegmentTree.removeTreeSelectionListener(m_TreeListener);
  }

  public void enableTreeSelectionListener()
  {
    for (TreeSelectionListener l : m_SegmentTree.getTreeSelectionListeners())
    {
      if (l == m_TreeListener)
        return;
    }

    m_SegmentTree.addTreeSelectionListener(m_TreeListener);
  }




	/**
	 * Selection is exclusive: the kept paths replace everything previously selected. A clicked
	 * path is kept only if no ancestor segment is already selected, and the check uses the flags
	 * as they were before the clear below. So with parent P selected, clicking its child C drops C
	 * and the call ends with nothing selected. Annex paths and null input also leave everything
	 * cleared. Errors are logged, not thrown.
	 */
	private void setSegmentSelection(TreePath[] clickedPaths)
	{
		try
		{
			selectedSegments = new ArrayList<CBoneSegment>();
			ArrayList<TreePath> finalSelectionPathsList = new ArrayList<TreePath>();
				
			if(clickedPaths != null)
			{
				ArrayList<TreePath> highestSelectionPaths = new ArrayList<TreePath>();
				
				// Keep only clicked paths that have no already selected ancestor
				for(TreePath treePath : clickedPaths)
				{
					Object node = treePath.getLastPathComponent();	
					ISegmentTreeElem parentElem = null;
					if(node instanceof CBoneSegment)
					{
						parentElem = m_SurgeryContainer.getRootSegment().findParentOfNodeRecursively((CBoneSegment) node);
					}
					
					if(parentElem != null)
					{
						CBoneSegment highestSelectedParent = null;
						if(parentElem instanceof CBoneSegment)
						{
							CBoneSegment unselectedParent = (CBoneSegment) parentElem;
							// Climbs to the root inclusive, recording any selected ancestor; one
							// selected ancestor anywhere on the chain is enough to drop the
							// clicked path.
							while(unselectedParent != null)
							{
								if(unselectedParent.isSelected())
								{
									highestSelectedParent = unselectedParent;
								}
								if(unselectedParent.isRootSegment())
								{
									unselectedParent = null;
								}
								else
								{
									unselectedParent = unselectedParent.getParent();
								}
							}
						}
						if(highestSelectedParent == null)
						{
							highestSelectionPaths.add(treePath);
						}
					}
				}
				
				// All flags are cleared only after the ancestor check, so that check still sees
				// the previous selection.
				setSegmentSelectedRecursively(m_SurgeryContainer.getRootSegment(), false);
				
				for(TreePath treePath : highestSelectionPaths) 
				{
					Object node = treePath.getLastPathComponent();	
					CBoneSegment selectedSegment = null;
					
					if (node != null && node instanceof CBoneSegment)
					{
						selectedSegment = (CBoneSegment) node;
						if(selectedSegment != null)
						{	
							selectedSegments.add(selectedSegment);
							ArrayList<TreePath> selectionTreePaths = setSegmentSelectedRecursively(selectedSegment, true);
							finalSelectionPathsList.addAll(selectionTreePaths);
						}
					}
				}
			}
			else
			{
				setSegmentSelectedRecursively(m_SurgeryContainer.getRootSegment(), false);
			}
			TreePath[] finalSelectionPaths = finalSelectionPathsList != null ? finalSelectionPathsList.toArray(new TreePath[0]) : new TreePath[0];
			
			// Highlighted rows show the selection; the user interface is notified afterwards so it
			// can react to the new selectedSegments list.
			m_SegmentTree.setHighLightedRows(finalSelectionPaths);
			m_SegmentTree.repaint();
			
			ui_.selectedSegmentsChanged();
			
		}
		catch(Exception e2)
		{
			RxLogWriter.LOG.error(e2);
		}
	}
  
  /**
   * Re-applies flags and highlights from the stored selectedSegments, for instance after the tree
   * was rebuilt. Unlike setSegmentSelection it clears nothing and does not notify the user
   * interface, and a null or empty list leaves the current highlights as they are.
   */
  public void updateTreeViewBySelectedSegments()
  {
	  if(selectedSegments != null)
	  {
		  if(selectedSegments.size() > 0)
		  {
			  ArrayList<TreePath> finalSelectionPathsList = new ArrayList<TreePath>();
			  for(CBoneSegment s :  selectedSegments)
			  {
				  ArrayList<TreePath> selectionTreePaths = setSegmentSelectedRecursively(s, true);
				  finalSelectionPathsList.addAll(selectionTreePaths);
			  }
			  TreePath[] finalSelectionPaths =  finalSelectionPathsList != null ? finalSelectionPathsList.toArray(new TreePath[0]) : new TreePath[0];
			  m_SegmentTree.setHighLightedRows(finalSelectionPaths);
			  m_SegmentTree.repaint();
		  }
	  }
  }
  
  public ArrayList<CBoneSegment> getSelectedSegments()
  {
	  return selectedSegments;
  }
  

  /**
   * Uses the last bone segment among the JTree selection paths; annex rows are skipped. The tree
   * is rebuilt even when the dialog is cancelled, and errors are logged rather than thrown.
   */
  public void renameSegment()
  {
    CBoneSegment selectedSegment = null;
    try
    {
        TreePath[] selectionPaths = m_SegmentTree.getSelectionPaths();
        
        if(selectionPaths != null)
        {
          for (TreePath treePath : selectionPaths)
          {
            Object node = treePath.getLastPathComponent();	  
            if (node != null && node instanceof CBoneSegment)
            {
              if(node != null && node instanceof CBoneSegment)
              {
                selectedSegment = (CBoneSegment) node;
              }
            }
          }
        }
      

      if(selectedSegment != null)
      {
            String name = selectedSegment.getName();
            name = (String) JOptionPane.showInputDialog(ui_.getDialogOwner(), "", "Set name for segment:", JOptionPane.PLAIN_MESSAGE, null, null, name);
            
            // A cancelled dialog returns null; keep the old name then
            if (name != null)
            {
              selectedSegment.setName(name);
            }
            refreshTreeNow();
      }
      else
      {
        RxLogWriter.LOG.debug("Cannot set segment name: Failed to determine segment...");
      }
    }
    catch(Exception e)
    {
      RxLogWriter.LOG.catching(e);
    }
    
  }
  
  /**
   * Shows a wait cursor while joining the last selected bone segment's sub-segments, with views
   * updated and models joined, and restores the default cursor in finally, even after a logged
   * error. With no segment selected the join call does nothing.
   */
  public void joinSubSegmentsOfSelectedAsOne()
  {
    CBoneSegment selectedSegment = null;
    try
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        TreePath[] selectionPaths = m_SegmentTree.getSelectionPaths();
        if(selectionPaths != null)
        {
          for (TreePath treePath : selectionPaths)
          {
            Object node = treePath.getLastPathComponent();	  
            if (node != null && node instanceof CBoneSegment)
            {
              if(node != null && node instanceof CBoneSegment)
              {
                selectedSegment = (CBoneSegment) node;
              }
            }
          }
        }
      
      joinSubSegmentsAsOne(selectedSegment, false, true, true);
    }
    catch(Exception e)
    {
      RxLogWriter.LOG.catching(e);
      
    }
    finally
    {
      setCursor(Cursor.getDefaultCursor());
    }
  }
  
  /**
   * A null segment is a no-op. The segment returned by SurgeryOperators replaces the passed one,
   * so the DICOM data swap, visibility and refresh apply to the joined result. Non-root segments
   * are marked for that operation via the negated root check, and image data is replaced only when
   * the result has an image id above zero.
   */
  public void joinSubSegmentsAsOne(CBoneSegment selectedSegment, boolean useRamusFix, boolean updateViews, boolean joinModels) throws RemoteException, Exception
  {
    if(selectedSegment != null)
    {
      if(updateViews)
      {
        for (ISegmentTreeElem subElem : selectedSegment.getChildren())
        {
          if (subElem instanceof CBoneSegment)
          {
            CBoneSegment segment = (CBoneSegment) subElem;
          }
  
        }
      }

      
      selectedSegment = SurgeryOperators.joinSubSegmentsAsOneRecursively(selectedSegment, m_TreeTransferHandler, !selectedSegment.isRootSegment(), useRamusFix, joinModels);
      if (selectedSegment.getImageID() > 0)
        m_SurgeryContainer.replaceDicomImageData(selectedSegment);

      selectedSegment.setVisible(true);
      refreshTreeNow();
    }
  }
  
  /**
   * Walks the segment subtree depth-first, recursing into child segments and checking annex
   * children one by one. Errors on an annex are logged and the walk goes on; any other error is
   * logged and ends the walk without being thrown.
   */
  public void loadSubSegmentsToRenderingRecursively(CBoneSegment segment)
  {
    try
    {
      if(segment != null)
      {
        if(segment.hasSegmentChilds())
        {
          
        }
        else
        {
          Matrix4d mat = new Matrix4d();
          mat.setIdentity();
        }
        
        ArrayList<ISegmentTreeElem> childElements = segment.getChildren();
        for(ISegmentTreeElem childElement : childElements)
        {
          if(childElement instanceof CBoneSegment)
          {
            loadSubSegmentsToRenderingRecursively((CBoneSegment) childElement);
          }
          
          if(childElement instanceof SegmentAnnex)
          {
            try
            {
              SegmentAnnex annex = (SegmentAnnex) childElement;
              if(annex.getType() == SegmentAnnex.Type.ANNOTATION)
              {
              }
            }
            catch(Exception e1)
            {
              RxLogWriter.LOG.error(e1);
            }
          }
        }  
      }
    }
    catch (Exception e2)
    {
      RxLogWriter.LOG.error(e2);
    }
  }
  
  
  /**
   * Content of the floating message window: a label inside a 40-pixel empty border, with a rounded
   * backdrop painted behind it.
   */
  public class MessagePane
        extends JPanel
    {
      private         JLabel              label;

      public MessagePane()
      {
        final JPanel messagePane = new JPanel();
        messagePane.setOpaque(false);
        label = new JLabel();
        label.setForeground(Color.BLACK);
        label.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        label.setAlignmentY(JPanel.TOP_ALIGNMENT);
        messagePane.setLayout(new BoxLayout(messagePane, BoxLayout.X_AXIS));
        messagePane.setAlignmentX(LEFT_ALIGNMENT);
        messagePane.setAlignmentY(TOP_ALIGNMENT);
        messagePane.add(label);

        setBorder(new EmptyBorder(40, 40, 40, 40));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentX(LEFT_ALIGNMENT);
        setAlignmentY(TOP_ALIGNMENT);
        add(messagePane);
        setOpaque(false);
      }

      public void setMessage(String msg)
      {
        label.setText(msg);
      }

      /**
       * Fills a light, mostly opaque rounded rectangle 220 by 37 pixels at offset 30,30, inside
       * the 40-pixel border, then outlines it in a dark colour. Antialiasing keeps the rounded
       * corners smooth.
       */
      @Override
      protected void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(240, 240, 240, 229));
        g2.fillRoundRect(30, 30, 220, 37, 8, 8);
        g2.setColor(LAFConstants.DARK38);
        g2.drawRoundRect(30, 30, 220, 37, 8, 8);
      }
    }

}
