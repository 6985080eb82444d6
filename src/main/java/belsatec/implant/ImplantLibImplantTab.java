/*
 * Builds and runs one tab of the implant library dialog, listing either implants or fixation pins.
 * A tree of manufacturers and their product lines drives a table of library entries for the
 * selected "manufacturer|productLine" key. Picking a table row sets the current library entry,
 * optionally renders it, and fills a second table with the sleeves that fit it. Library contents
 * arrive through modelChangePerformed, which loads the product-line maps and m_TableValuesImp and
 * rebuilds the tree, while user actions are passed to the IImplantActionController and the parent
 * dialog. Several listeners rewrite the shared fields m_CurrentImplantLib, m_CurrentImplantTable
 * and m_CurrentSleeveLib, so their order matters: tree selection, then table fill, then row
 * selection, then the sleeve panel.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisSplitPaneUI;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LocalSetting;

import sellemex.tools.ValidSleeveStep;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.melmetra.SleeveLibAttr;

/**
 * The constructor builds the whole UI, so getBasePanel can be embedded right after construction.
 * The tree stays empty until a model change event delivers a library.
 */
public class ImplantLibImplantTab extends JPanel implements ModelChangeListener{

	private ImplantLibraryDlg m_parentDlg;
	// true = Implants; false = FixationPins
	private boolean m_isImplants = true; 
	
	// Panel holding all
	private JPanel basePanel;
	
	/**
	 * Extra width added both to the split pane's preferred width and to the width passed to
	 * resizeColumns; the constructor sets it to 600 in testing mode and 200 otherwise.
	 */
	private int m_WidthExtension = 0;
	
	
	// Mouse listener for the tree and the table
	private MouseListener m_FavoriteMouseListener;
	
	/**
	 * Element dialogs are created on first use and then reused, so their field values are reset
	 * before each showing.
	 */
	private ImplantLibElementDlg m_ImplantAddDlg;	
	private ImplantLibElementDlg m_ImplantCopyDlg;	
	
	/**
	 * Library entry of the selected table row; null when no row is selected or no entry matches
	 * the row's model name.
	 */
	private CImplantLib m_CurrentImplantLib;
	private JPopupMenu m_FavoritePopup;
	private JMenuItem m_SetImplantFavorite;
	private JMenuItem m_SetImplantsFavorite;
	private JMenuItem m_SetImplantNotFavorite;
	private JMenuItem m_SetImplantsNotFavorite;
	/**
	 * Public so other classes can reach the tree; inside this class every access goes through its
	 * tree field.
	 */
	public DynamicTree m_DynamicTreeImp;
	
	
	private ActionListener m_PopupListener;
	private TreeSelectionListener m_TreeListenerImp;
	
	
	private JButton m_ButtonDeleteImp;
	private JToggleButton m_ButtonCopyImp;
	private JButton m_ButtonAsDefaultLImp;
	/**
	 * Set only when a manufacturer (non-leaf) node is selected and cleared when nothing is
	 * selected; onAddAllImplants uses it when no product line table is loaded.
	 */
	private String m_CurrentManufacturerImp;
	private JButton m_ButtonAddAllLImp;
	/**
	 * Rows behind the implant table, in the same sorted order as the table data; null while no
	 * product line is shown.
	 */
	private Vector<CImplantLib> m_CurrentImplantTable;
	private JTable m_ImplantTable;
	
	//remember last manufacturer-product which selected with mouse (xfer favorite)
	private String m_LastImplantNode[] = new String[2];
	private JScrollPane m_TreeScrollPaneImplant;
	//remember last position of the tree (slider)
	private int m_LastImplantTreeSliderPosition = 0;
	
	/**
	 * Read from RxProperties once in the constructor; it switches table layouts, the width
	 * extension, the Add all button and debug dumps.
	 */
	private boolean m_ImplantTesting = true;
	private boolean m_ShowAllImplantTableValues=false;
	private ImplantTableModel m_ImplantTableModel;
	
	private JToggleButton m_ButtonPropertiesImp;
	private CSleeveLib m_CurrentSleeveLib;
	private boolean m_RenderingEnabled = false;
	
	private JScrollPane m_SleevePanel;
	private boolean m_ShowFavorites = false;

	/**
	 * Buttons in display order; a null entry stands for a fixed spacer in the button row.
	 */
	private LinkedList<AbstractButton> m_LibraryButtonsImp = 
		new LinkedList<AbstractButton>();
	
	private ToothRangePanel m_ToothRangePanel;
	private IImplantActionController m_Controller;
	/**
	 * Maps a "manufacturer|productLine" key to that line's library entries; the whole map is
	 * replaced on each library load.
	 */
	private ConcurrentHashMap<String, Vector<CImplantLib>> m_TableValuesImp = 
		new ConcurrentHashMap<String,Vector<CImplantLib>>();
	private Frame m_DialogOwner;
	
	//row of the last clicked sleeve; clicking it again clears the selection
	private int m_LastSleeveSelectionIndex = -1;
	
	/**
	 * When true, no sleeves are looked up, shown or selected.
	 */
	private boolean m_Lib2D = false;
	
	/**
	 * All sleeves of the library; replaced only by the model change event with id 7.
	 */
	private LinkedList<CSleeveLib> m_Sleeves= new LinkedList<CSleeveLib>();
	private ImplantTableModel m_SleeveTableModel;
	private JTable m_SleeveTable;
	private JToggleButton m_ButtonNew;
	private ImplantLibElementDlg m_CylinderImplantPropDlg;
	private ImplantLibElementDlg m_RealisticImplantPropDlg;
	private boolean m_DefaultEnabled = false;
	
	/**
	 * Product lines per manufacturer for this tab's kind; the favorite variant feeds the tree
	 * while only favorites are shown.
	 */
	private Hashtable<String,Vector<String>> m_ProdLnByManufacImp;
	private Hashtable<String,Vector<String>> m_ProdLnByManufacImpFavorite;
	
	/**
	 * Implant coming from the plan through setCurrentImplant; onOK matches a library entry only
	 * when it is non-null.
	 */
	private CImplant m_CurrentImplant;
	private CSleeve m_CurrentSleeve;
	public IRxApplication m_App;
	
	/**
	 * 
	 * @param isImplants - true for implants, false for fixation pins
	 */
	public ImplantLibImplantTab(
			final ImplantLibraryDlg parent, final IImplantActionController controller,
			final Frame owner,
			final boolean isImplants, final boolean lib2D,
			final boolean defaultEnabled, final boolean renderingEnabled){
		
		// Fields are assigned before createImplantLibPanel runs, because building the panel reads
		// m_DefaultEnabled, m_ImplantTesting and m_WidthExtension.
		m_App = parent.getApp();
		m_DefaultEnabled = defaultEnabled;
		this.m_RenderingEnabled = renderingEnabled;
		this.m_Lib2D = lib2D;
		m_parentDlg = parent;
		m_DialogOwner = owner;
		m_isImplants = isImplants;
		m_Controller = controller;
		m_ImplantTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
		if(m_ImplantTesting){
			m_WidthExtension = 600;
		}else{
			m_WidthExtension = 200;
		}
		// The builder expects a fixation-pin flag, hence the negation; the returned panel is also
		// kept in basePanel, so the return value is not needed here.
		createImplantLibPanel(!isImplants);
	}
	
	public boolean isImplants() {
		return m_isImplants;
	}

	/**
	 * 
	 * @return the panel holding all components of this tab.
	 */
	public JPanel getBasePanel(){
		return basePanel;
	}
	
	public boolean showFavorites(){
		return m_ShowFavorites;
	}
	
	public Hashtable<String,Vector<String>> getProdLnByManufacImp(){
		return m_ProdLnByManufacImp;
	}
	
	public Hashtable<String,Vector<String>> getProdLnByManufacImpFavorite(){
		return m_ProdLnByManufacImpFavorite;
	}
	
	public int getWidthExtension() {
		return m_WidthExtension;
	}
	
	public ImplantLibraryDlg getParentDlg(){
		return(m_parentDlg);
	}

	public CImplant getCurrentImplant() {
		return(m_CurrentImplant);
	}
	
	public CImplantLib getCurrentImplantLib() {
		return(m_CurrentImplantLib);
	}

	public void setCurrentImplantLib(CImplantLib il) {
		m_CurrentImplantLib = il;
	}
	public void clearCurrentImplantLib() {
		m_CurrentImplantLib = null;
	}
	
	public CSleeve getCurrentSleeve() {
		return(m_CurrentSleeve);
	}
	public void setCurrentSleeve(CSleeve sl) {
		m_CurrentSleeve = sl;
	}
	public void clearCurrentSleeve() {
		m_CurrentSleeve = null;
	}
	
	public CSleeveLib getCurrentSleeveLib() {
		return(m_CurrentSleeveLib);
	}

	public void setCurrentSleeveLib(CSleeveLib sl) {
		m_CurrentSleeveLib = sl;
	}
	
	public void clearCurrentSleeveLib() {
		m_CurrentSleeveLib = null;
	}
	
	public boolean isInTestingMode() {
		return(m_ImplantTesting);
	}
	
	public ToothRangePanel getToothRangePanel() {
		return(m_ToothRangePanel);
	}

	public ConcurrentHashMap<String, Vector<CImplantLib>> getTableValuesImp() {
		return(m_TableValuesImp);
	}

	/**
	 * Creates the Implant Library base panel.
	 * 
	 * @param fixationPins true, if the Library is in FixationPin mode; 
	 * 		false if in Implant mode.
	 * @return base panel to be embedded into the ImplantLibraryDlg.
	 */
	private JPanel createImplantLibPanel(final boolean fixationPins) {
        // overall panel holding all the containers below
        basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        // topLabelPanel contains labels for the panel. It holds a 
        // manufacturer & Product Line label box and an
        // Implant & Fixation Pins label box.
        JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The 40 pixel high rigid area fixes the height of the label row.
        labelPanel.add(Box.createRigidArea(new Dimension(10,40)));
        // manufacturer label
        JLabel manuLabel = new JLabel(ResImg.L_MANUFACTURER + " - " +
                    ResImg.L_PRODUCT);
        Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
        manuLabel.setFont(font);
        manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        // Implant label
        JLabel impLabel = new JLabel(ResImg.L_IMPLANT);
        impLabel.setFont(font);
        impLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        // add labels to labelPanel
        labelPanel.add(manuLabel);
        // A fixed 180 pixel gap places the implant label roughly above the table, next to the
        // tree.
        labelPanel.add(Box.createRigidArea(new Dimension(180,0)));
        labelPanel.add(impLabel);
        // add labelPanel to base panel
        basePanel.add(labelPanel);
        
    	// Right-click only: on the table the popup offers the single-entry items, on the tree the
    	// product-line items, each showing just "Set favorite" or "Unfavorite" to match the
    	// current state.
    	m_FavoriteMouseListener = new MouseAdapter(){
    		public void mousePressed(MouseEvent e){
    			if (SwingUtilities.isRightMouseButton(e)){
    				if (e.getComponent() instanceof JTable){
    					// With no selected entry there is nothing to mark, so no popup appears.
    					if (m_CurrentImplantLib == null) return;
    					m_SetImplantFavorite.setVisible(m_CurrentImplantLib.isFavorite() == false);
    					m_SetImplantsFavorite.setVisible(false);
    					m_SetImplantNotFavorite.setVisible(m_CurrentImplantLib.isFavorite());
    					m_SetImplantsNotFavorite.setVisible(false);
    					m_FavoritePopup.show(e.getComponent(), e.getX(), e.getY());
    				}
    				else if (e.getComponent() instanceof JTree){
    					// Acts on the tree node last selected, not on the node under the pointer;
    					// with nothing selected no popup appears.
    					DefaultMutableTreeNode node = (DefaultMutableTreeNode)
        					m_DynamicTreeImp.tree.getLastSelectedPathComponent();
    					
    					if (node != null){
    						DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
    						
    						 DynamicTree.ImplantTreeModel model =
								(  DynamicTree.ImplantTreeModel)
    								m_DynamicTreeImp.tree.getModel();
	                		boolean isFavorite = false;
	                		
	                		// Favorite state of a tree node is asked of the tree model with its
	                		// parent, since the same product line name can appear under several
	                		// manufacturers.
	                		if (model.isFavorite(parent,node))
	                			isFavorite = true;
	    					
	    					m_SetImplantFavorite.setVisible(false);
	    					m_SetImplantsFavorite.setVisible(isFavorite == false);
	    					m_SetImplantNotFavorite.setVisible(false);
	    					m_SetImplantsNotFavorite.setVisible(isFavorite);
    						m_FavoritePopup.show(e.getComponent(), e.getX(), e.getY());
    					}
    				}
    			}
    		}
        };
        
		// The items share one listener and are told apart by the mnemonic number passed to their
		// constructors: 1 and 3 act on the selected entry, 2 and 4 on the selected tree node.
		m_PopupListener = new ActionListener () {
			public void actionPerformed(ActionEvent e){
				JMenuItem menuItem = (JMenuItem) e.getSource();
				
				int mnemo = menuItem.getMnemonic();
				
				if (mnemo == 1)
					setCurrentImplantFavorite(true);
				else if (mnemo == 2)
					setCurrentImplantsFavorite(true);
				else if (mnemo == 3)
					setCurrentImplantFavorite(false);
				else if (mnemo == 4)
					setCurrentImplantsFavorite(false);
			}
		};
		
		// Two items carry each label; only one of each pair is made visible per popup, so the
		// mnemonic numbers 1 to 4 must stay in step with the listener above.
		m_SetImplantFavorite = new JMenuItem("Set favorite",1);
		m_SetImplantsFavorite = new JMenuItem("Set favorite",2);
		m_SetImplantNotFavorite = new JMenuItem("Unfavorite",3);
		m_SetImplantsNotFavorite = new JMenuItem("Unfavorite",4);
		
		m_SetImplantFavorite.addActionListener(m_PopupListener);
		m_SetImplantsFavorite.addActionListener(m_PopupListener);
		m_SetImplantNotFavorite.addActionListener(m_PopupListener);
		m_SetImplantsNotFavorite.addActionListener(m_PopupListener);
		
        m_FavoritePopup =new JPopupMenu();
        m_FavoritePopup.add(m_SetImplantFavorite);
        m_FavoritePopup.add(m_SetImplantsFavorite);
        m_FavoritePopup.add(m_SetImplantNotFavorite);
        m_FavoritePopup.add(m_SetImplantsNotFavorite);   

		// Implant panel containing tree and table

        m_DynamicTreeImp = new DynamicTree();
        // Row 0 is expanded before the root is hidden so its children are visible as top-level
        // rows.
        m_DynamicTreeImp.tree.expandRow(0);
		m_DynamicTreeImp.tree.setRootVisible(false);
	
		// Leaf nodes are product lines and load their table; manufacturer nodes clear the table
		// and remember the manufacturer; an empty selection disables the tree-dependent buttons.
		m_TreeListenerImp = new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e){
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)
					m_DynamicTreeImp.tree.getLastSelectedPathComponent();
			 	if(node == null){
			 		m_ButtonDeleteImp.setEnabled(false);
			 		m_ButtonCopyImp.setEnabled(false);
			 		m_CurrentManufacturerImp = null;
			 		m_ButtonAddAllLImp.setEnabled(false);
			 		return;
			 	}
			 	
				m_ButtonDeleteImp.setEnabled(true);
				m_ButtonCopyImp.setEnabled(true);
				if(node.isLeaf()){
					RxLogWriter.LOG.debug("value changed: " + node.toString() + " " + node.getParent().toString());
				 	// Key example: leaf "LineA" under "ManuX" gives "ManuX|LineA", the same format
				 	// used as key in m_TableValuesImp.
				 	setImplantTableValues(node.getParent().toString()+"|"+node.toString());
				 	m_ButtonAddAllLImp.setEnabled(true);
				}else{
					// Passing null empties the table and sets m_CurrentImplantTable to null, which
					// onAddAllImplants then reads as a whole-manufacturer request.
					setImplantTableValues(null);
					m_CurrentManufacturerImp = node.toString();
					RxLogWriter.LOG.debug(m_CurrentManufacturerImp);
					m_ButtonAddAllLImp.setEnabled(true);
				}
			}
		};
		m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
		m_DynamicTreeImp.tree.addMouseListener(m_FavoriteMouseListener);
		m_TreeScrollPaneImplant = new JScrollPane(m_DynamicTreeImp);
		
		m_ImplantTable = new JTable();
		m_ImplantTable.setSelectionBackground(LAFConstants.CTA_BLUE);
		m_ImplantTable.setSelectionForeground(Color.white);
		if(m_ImplantTesting){
			// The model number chooses the column layout and must match the array width built in
			// setImplantTableValues for the same mode.
			m_ImplantTableModel = new ImplantTableModel(5);
		}else{
			m_ImplantTableModel = new ImplantTableModel(6);
		}
		m_ImplantTable.setModel(m_ImplantTableModel);
		// The automatic row sorter lets header clicks reorder rows, so view and model row indices
		// can differ.
		m_ImplantTable.setAutoCreateRowSorter(true);
		m_ImplantTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_ImplantTable.setColumnSelectionAllowed(false);
		m_ImplantTable.setAutoCreateColumnsFromModel(true);
		m_ImplantTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		m_ImplantTable.getTableHeader().setReorderingAllowed(false);
		m_ImplantTable.setRowSelectionAllowed(true);
		m_ImplantTable.setDefaultRenderer(Color.class,
				new TableColorRenderer(true));
		m_ImplantTable.setDefaultRenderer(Double.class,
				new TableDoubleRenderer(true));
		m_ImplantTable.setDefaultRenderer(String.class,
				new TableStringRenderer(true));
		m_ImplantTable.addMouseListener(m_FavoriteMouseListener);
		
		
		// The cast requires the String renderer set above to be a DefaultTableCellRenderer; it
		// left-aligns text cells.
		DefaultTableCellRenderer stringRenderer = (DefaultTableCellRenderer)  (m_ImplantTable.getDefaultRenderer(String.class));
		stringRenderer.setHorizontalAlignment(SwingConstants.LEFT);

		ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
		// Maps the selected row back to its library entry, updates buttons and the 3D view, and
		// refreshes the sleeve list.
		rowSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				// Ignores intermediate events while a drag selection is still changing.
				if (e.getValueIsAdjusting())
					return;

				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()){
					m_ButtonPropertiesImp.setEnabled(true);
					// The anchor is a view index, and JTable.getValueAt also takes view indices,
					// so column 0 yields the model name even after sorting.
					int selectedRow = 
						lsm.getAnchorSelectionIndex();
					String model = (String) m_ImplantTable.getValueAt(selectedRow, 0);
					m_CurrentImplantLib = null;
					// The sleeve selection belongs to the previous implant, so it is dropped as
					// well.
					m_CurrentSleeveLib = null;

					// Matches by model name; with two entries of the same name in one product
					// line, the first one wins.
					Iterator<CImplantLib> impIter = m_CurrentImplantTable.iterator();

					while(impIter.hasNext()){
						CImplantLib impLib = impIter.next();
						if(impLib.getModel().equals(model)){
							m_CurrentImplantLib = impLib;
							break;
						}
					}

					// Only entries with a positive external id can become the default.
					if(m_CurrentImplantLib != null && m_CurrentImplantLib.getExternalId() > 0){
						m_ButtonAsDefaultLImp.setEnabled(true);
						RxLogWriter.LOG.debug("Selected ImplantLib: "+
								m_CurrentImplantLib.getManufacturer() +
								" model: "+m_CurrentImplantLib.getModel());
					}else{
						m_ButtonAsDefaultLImp.setEnabled(false);
					}
					if(m_RenderingEnabled){
						if(m_CurrentImplantLib == null){
							m_parentDlg.getRenderer().clear();
						}else{
							// Moves the implant down by half its length so it is centred on the
							// origin; a length of 13 gives -6.5, truncated by the cast to -6.
							int halfLen = (int) (-1.d * m_CurrentImplantLib.getLength() / 2d);
							Vector3d translation = new Vector3d(0d, halfLen, 0d);

							RxLogWriter.LOG.debug("Rendering Implant: manufacturer: "+
									m_CurrentImplantLib.getManufacturer() +
									" model: " + m_CurrentImplantLib.getModel() +
									" file:  " + m_CurrentImplantLib.getSourceFile());
							m_parentDlg.getRenderer().updateImplant(
									"geometries/implants/", m_CurrentImplantLib.getSourceFile(),
									m_CurrentImplantLib.getColor(), translation);
						}
					}
					
				}else{
					m_ButtonPropertiesImp.setEnabled(false);
					m_ButtonAsDefaultLImp.setEnabled(false);
					m_CurrentImplantLib = null;
					if(m_RenderingEnabled){
						m_parentDlg.getRenderer().clear();
					}
				}
				// Runs for both selected and empty states, so the parent's buttons and the sleeve
				// panel always follow the current entry.
				m_parentDlg.adjustMainButtonState();
				updateSleevePanel();
			}
		});
		
		JScrollPane implantTableScrollPane = new JScrollPane(m_ImplantTable);
		implantTableScrollPane.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		implantTableScrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		final JPanel tablePanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The sleeve panel must exist before the table listener can run, since updateSleevePanel
		// shows or hides it.
		m_SleevePanel = createSleevePanel();
		tablePanelY.add(implantTableScrollPane);
		tablePanelY.add(m_SleevePanel);
		m_SleevePanel.setVisible(true);
		
		// The static flag is set only while this split pane is created and restored afterwards, so
		// other split panes keep the previous setting.
		boolean oldsetting = RomexisSplitPaneUI.m_Black;
		RomexisSplitPaneUI.m_Black = true;
		m_TreeScrollPaneImplant.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
		tablePanelY.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
		final JSplitPane innerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
				m_TreeScrollPaneImplant, tablePanelY);
		innerSplitPane.setOneTouchExpandable(false);
		innerSplitPane.setEnabled(true);
		// The divider starts at 320 pixels; the preferred width is 750 plus the extension, for
		// example 950, or 1350 in testing mode.
		innerSplitPane.setDividerLocation(320);
		innerSplitPane.setPreferredSize(new Dimension(
				750+m_WidthExtension,550));
		// A resize weight of 0.8 gives 80 percent of any extra width to the tree side.
		innerSplitPane.setResizeWeight(0.8d);
		basePanel.add(innerSplitPane);
		RomexisSplitPaneUI.m_Black = oldsetting;

		final JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Fills m_LibraryButtonsImp, which the loop below lays out; the listeners above enable
		// these buttons only after creation finishes.
		createImplantLibraryButtons(fixationPins);
		final JCheckBox favBox = new JCheckBox(ResImg.L_SHOW_ONLY_FAVORITES);
		// Get state from local settings.
		final int state_favBox = CLocalSettings.getIntVal(143);
		if (state_favBox == 1){
			favBox.setSelected(true);
			m_ShowFavorites = true;
		}
		else{
			favBox.setSelected(false);
		}
		favBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				boolean selected = ((JCheckBox) e.getSource()).isSelected();
				
				// The tree and table are rebuilt only on a real change, but the setting is written
				// on every event.
				if (selected != m_ShowFavorites){
					m_ShowFavorites = selected;
					populateImplantTree();
					setImplantTableValues(null);
				}
				
				// Update local settings.
				LocalSetting newSetting = new LocalSetting();
				// Unchecked is stored as -1, not 0.
				newSetting.setIntValue(favBox.isSelected() ? 1 : -1);
				// A failed write is only logged; the checkbox state still applies for this
				// session.
				try {
					DbTools.updateSetting(m_App.getBaseProxy(), 143, 
									   m_App.getClientWorkstation().getDeviceID(), newSetting);
				} catch (Exception e1) {
					RxLogWriter.LOG.error(e1);
				}
			}
		});

		UsageTrackingTools.register(favBox, "ResImg.L_SHOW_ONLY_FAVORITES", "ImplantLibImplantTab") ;
		
		final JCheckBox cbox = new JCheckBox(ResImg.L_SHOW_ALL_VALUES);
		cbox.setSelected(false);
		cbox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				showAllImplantTableValues(((JCheckBox)e.getSource()).isSelected());
			}
		});
		UsageTrackingTools.register(cbox, "ResImg.L_SHOW_ALL_VALUES", "ImplantLibImplantTab") ;

		buttonPanel.add(Box.createRigidArea(new Dimension(80,60)));
		// A null entry becomes a 20 pixel gap; each button gets a 6 pixel strut after it.
		for (AbstractButton button : m_LibraryButtonsImp) {
			if (button == null) {
				buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
			} else {
				buttonPanel.add(button);
				buttonPanel.add(Box.createHorizontalStrut(6));
			}
		}
		buttonPanel.add(Box.createRigidArea(new Dimension(20,0)));
		buttonPanel.add(cbox);

		tablePanelY.add(buttonPanel);
		
		// The tooth range panel exists only for implants, so m_ToothRangePanel stays null for
		// fixation pins and callers must allow for that.
		if(!fixationPins){

			JPanel toothPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			toothPanel.add(Box.createRigidArea(new Dimension(40, 0)));

			m_ToothRangePanel = new ToothRangePanel(0, 0, true, true, true);

			m_ToothRangePanel.setAlignmentY(Component.CENTER_ALIGNMENT);

			JPanel toothPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

			// Tooth number label
			JLabel impToothNumber = new JLabel(ResImg.L_TOOTH_NUMBER);
			impToothNumber.setFont(font);
			impToothNumber.setAlignmentY(Component.TOP_ALIGNMENT);

			toothPanel2.add(impToothNumber);
			toothPanel2.add(m_ToothRangePanel);
			toothPanel.add(toothPanel2);

			tablePanelY.add(toothPanel);
		}
		
		
		basePanel.add(favBox);
		
		// Runs while the table is still empty, so only header widths and the even share of 494
		// plus the extension count.
		resizeColumns(494+m_WidthExtension, m_ImplantTable,false);
		return basePanel;
	}
	
	/**
	 * Records which tab fired the change and the tree scroll position, so the reload event can be
	 * handled by this tab alone and the scroll restored.
	 */
	private void  setCurrentImplantFavorite(final boolean favorite){
		if (m_CurrentImplantLib != null){
			m_parentDlg.m_FavoriteFiredFromImplants = m_isImplants;
			m_LastImplantTreeSliderPosition = m_TreeScrollPaneImplant.getVerticalScrollBar().getValue();
			m_Controller.setLibraryImplantFavorite(m_CurrentImplantLib,favorite);			
		}
	}

	private void  setCurrentImplantsFavorite(final boolean favorite){
		// Set before the controller call because the reload event this triggers reads the flag.
		m_parentDlg.m_FavoriteFiredFromImplants = m_isImplants;
		
		// Works on the selected tree node: a manufacturer node affects all its product lines, a
		// leaf only that line.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)	m_DynamicTreeImp.tree.getLastSelectedPathComponent();
		m_LastImplantTreeSliderPosition = m_TreeScrollPaneImplant.getVerticalScrollBar().getValue();
		
		if (node != null){
			MutableTreeNode parent = (MutableTreeNode) node.getParent();
			
			if (parent != null){
				try{
					String manufac = null;
					String prodLn = null;

					// A child of the root is a manufacturer, so the product line is passed as null
					// to cover the whole manufacturer.
					if(parent.equals(m_DynamicTreeImp.rootNode)) {
						manufac = node.toString();
						prodLn = null;
					}else{
						manufac = parent.toString();
						prodLn = node.toString();
					}
					
					// Kept so the tree can reopen this node after the reload, when no single entry
					// is current.
					m_LastImplantNode[0] = manufac;
					m_LastImplantNode[1] = prodLn;
					
					m_Controller.setLibraryImplantsFavorite(
						manufac,
						prodLn,
						favorite,
						m_isImplants);
				}catch(Exception ee){RxLogWriter.LOG.catching(ee);}
			}
		}
	}	
	
	/**
	 * Fills the implant table for a "manufacturer|productLine" key, or clears it for null. The
	 * key's entries are optionally filtered to favorites, sorted, and turned into rows whose
	 * column set depends on testing mode, the show-all flag and the tab kind.
	 */
	public void setImplantTableValues(final String manuproduct){
		if(manuproduct == null){
			m_ImplantTableModel.setData(null);
			m_CurrentImplantTable = null;
		}else{
			try{
				// The favorite filter builds a new vector; without it the vector from
				// m_TableValuesImp is used directly, so the sort below reorders the stored list.
				if (m_ShowFavorites){
					Vector<CImplantLib> currentImplantTable = m_TableValuesImp.get(manuproduct);

					m_CurrentImplantTable = new Vector<CImplantLib>();

					for (int i = 0; i < currentImplantTable.size(); i++){
						CImplantLib implant = currentImplantTable.get(i);

						if (implant.isFavorite()) m_CurrentImplantTable.add(implant);
					}
				}
				else{
					m_CurrentImplantTable = m_TableValuesImp.get(manuproduct);
				}
				if (m_CurrentImplantTable != null){
					// Sorted by catalog diameter, with ties broken by length: (4.0,10), (3.5,13),
					// (4.0,8) become (3.5,13), (4.0,8), (4.0,10).
					Collections.sort(m_CurrentImplantTable, 
							new Comparator<CImplantLib>(){
						public int compare(final CImplantLib o1, final CImplantLib o2){
							final double d1 = o1.getCatalogDiameter();
							final double d2 = o2.getCatalogDiameter();
							
							if(d1 == d2){
								final double l1 = o1.getLength();
								final double l2 = o2.getLength();
								if(l1 < l2){
									return(-1);
								}else if(l1 > l2){
									return(1);
								}else{
									return(0);
								}
							}
							
							if(d1 < d2){
								return(-1);
							}
							return(1);
						}
					});
				}
				if (m_CurrentImplantTable != null){
					// Column 0 always holds the model name, which the selection listener and
					// onDeleteImp read back; the favorite column holds "true" or null.
					if(m_ImplantTesting){
						Object tableData[][] = new Object[m_CurrentImplantTable.size()][18];
						for (int i=0;i<m_CurrentImplantTable.size();i++){
							CImplantLib implant = m_CurrentImplantTable.get(i);
							tableData[i][ 0] = implant.getModel();
							tableData[i][ 1] = new Double(implant.getCatalogDiameter());
							tableData[i][ 2] = new Double(implant.getCatalogLength());
							tableData[i][ 3] = implant.getColor();
							tableData[i][ 4] = implant.getPlatformDiameter();
							tableData[i][ 5] = new Double(implant.getApicalDiameter());
							tableData[i][ 6] = new Double(implant.getOcclusalDiameter());
							tableData[i][ 7] = new Double(implant.getTotalLength());
							tableData[i][ 8] = new Double(implant.getCollarLength());
							tableData[i][ 9] = new Double(implant.getIntraOsseousDiameter());
							tableData[i][10] = new Double(implant.getIntraOsseousLength());
							tableData[i][11] = new Double(implant.getExtensionAngle());
							tableData[i][12] = new Double(implant.getPivotHeight());
							tableData[i][13] = new Double(implant.getLength());
							tableData[i][14] = new Double(implant.getDisplayDiameter());
							tableData[i][15] = new Integer(implant.getImplantType());
							tableData[i][16] = implant.isFavorite() == true ? "true" : null;
							tableData[i][17] = implant.getExternalId();
						}
						m_ImplantTableModel.setData(tableData);
					}else if(m_ShowAllImplantTableValues){
						if(m_isImplants){
							Object tableData[][] = new Object[m_CurrentImplantTable.size()][13];
							for(int i=0;i<m_CurrentImplantTable.size();i++){
								CImplantLib implant = m_CurrentImplantTable.get(i);
								tableData[i][ 0] = implant.getModel();
								tableData[i][ 1] = new Double(implant.getCatalogDiameter());
								tableData[i][ 2] = new Double(implant.getCatalogLength());
								tableData[i][ 3] = implant.getColor();
								tableData[i][ 4] = implant.getPlatformDiameter();
								tableData[i][ 5] = new Double(implant.getApicalDiameter());
								tableData[i][ 6] = new Double(implant.getOcclusalDiameter());
								tableData[i][ 7] = new Double(implant.getTotalLength());
								tableData[i][ 8] = new Double(implant.getCollarLength());
								tableData[i][ 9] = new Double(implant.getIntraOsseousDiameter());
								tableData[i][10] = new Double(implant.getIntraOsseousLength());
								tableData[i][11] = new Double(implant.getExtensionAngle());
								tableData[i][12] = implant.isFavorite() == true ? "true" : null;
							}
							m_ImplantTableModel.setData(tableData);
						}else{
							Object tableData[][] = new Object[m_CurrentImplantTable.size()][8];
							for(int i=0;i<m_CurrentImplantTable.size();i++){
								CImplantLib implant = m_CurrentImplantTable.get(i);
								tableData[i][0] = implant.getModel();
								tableData[i][1] = new Double(implant.getCatalogDiameter());
								tableData[i][2] = new Double(implant.getCatalogLength());
								tableData[i][3] = implant.getColor();
								tableData[i][4] = implant.getPlatformDiameter();
								tableData[i][5] = new Double(implant.getTotalLength());
								tableData[i][6] = new Double(implant.getCollarLength());
								tableData[i][7] = implant.isFavorite() == true ? "true" : null;
							}
							m_ImplantTableModel.setData(tableData);
						}
					}else{
						Object tableData[][] = new Object[m_CurrentImplantTable.size()][5];
						for (int i=0;i<m_CurrentImplantTable.size();i++){
							CImplantLib implant = m_CurrentImplantTable.get(i);
							tableData[i][0] = implant.getModel();
							tableData[i][1] = new Double(implant.getCatalogDiameter());
							tableData[i][2] = new Double(implant.getCatalogLength());
							tableData[i][3] = implant.getColor();
							tableData[i][4] = implant.isFavorite() == true ? "true" : null;
						}
						m_ImplantTableModel.setData(tableData);
					}
					// In testing mode every listed entry is also logged with its matching sleeves.
					if(m_ImplantTesting){
						dumpImplantsAndSleeves(m_CurrentImplantTable);
					}
				}else{
					m_ImplantTableModel.setData(null);
				}
			}catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Sets each column's width to the largest of: header text width plus 5, an even share of the
	 * table width, and the widest non-colour cell text plus 5. It returns the sum of these widths.
	 * For example 494 + 200 = 694 over 5 columns gives each at least 138 pixels.
	 */
	private int resizeColumns(final int minTableWidth, final JTable table,
			final boolean subScrollWidth){
		if (table == null){
			return minTableWidth;
		}
		int tableWidth = minTableWidth;
		// Subtracting 15 leaves room for a vertical scroll bar.
		if(subScrollWidth){
			tableWidth -=  15;
		}
		DefaultTableColumnModel colModel =
			(DefaultTableColumnModel) table.getColumnModel();
		int totalWidth = 0;
		
		// Guards against division by zero when the table has no columns yet.
		int columnCnt = table.getColumnCount()>0?table.getColumnCount():1;
		int rowCnt = table.getRowCount();
		int minWidth = tableWidth / columnCnt;
		
		final Font font = RomexisLookAndFeel.getFont().deriveFont(Font.BOLD);
		// Text is measured with the owner frame's graphics, else the parent dialog's; without
		// either the header width falls back to 10.
		final Graphics graph = m_DialogOwner != null? m_DialogOwner.getGraphics() :
			(m_parentDlg != null?m_parentDlg.getGraphics():null);
		final FontMetrics fontMetrics = graph != null ? graph.getFontMetrics(font) : null;
		
		for (int i=0; i< columnCnt; i++){
			TableColumn col = colModel.getColumn(i);
			int width = 10;
			
			if(fontMetrics != null){
				width = fontMetrics.stringWidth(col.getHeaderValue().toString());
			}
			
			width += 5;//5 pix to the right of side
			width = Math.max(width, minWidth);
			for(int r=0; r<rowCnt; r++){
				final Object value = table.getValueAt(r,i);
				// Colour cells are skipped because they are drawn as swatches, not text.
				if(!(value instanceof Color) && value!=null){
					int columnWidth = 
						fontMetrics.stringWidth(value.toString());
					columnWidth+=5;//5 pix inset
					width = Math.max(width, columnWidth);
				}
			}
			totalWidth+=width;
			col.setPreferredWidth(width);
			col.setWidth(width);
		}
		
		return totalWidth;
	}
	
	/**
	 * Shows the sleeves that fit the currently selected implant.
	 */
	private void updateSleevePanel(){
		// Lists sleeves that fit the current entry, hiding the panel when there is no entry, in 2D
		// mode, or when none fit. Column 2 carries the sleeve's external id, which the sleeve
		// listeners use to find the sleeve again.
		if(m_CurrentImplantLib != null && !m_Lib2D){
			
			// A new implant starts a fresh toggle state for the sleeve table.
			m_LastSleeveSelectionIndex = -1;
			final int impExternalId = m_CurrentImplantLib.getExternalId();
			final int impType = m_CurrentImplantLib.getImplantType();
			Vector<CSleeveLib> sleevesOfCurrentImplant = new Vector<CSleeveLib>();
			
			for(CSleeveLib sleeveLib:m_Sleeves){
				// Fit is decided by the sleeve for the implant's type and external id, with the
				// testing flag passed on.
				if(sleeveLib.isSleeveOfImplant(impType, impExternalId, m_ImplantTesting) &&
						!sleevesOfCurrentImplant.contains(sleeveLib.getProductLine())){
					sleevesOfCurrentImplant.add(sleeveLib);
				}
			}
			if(sleevesOfCurrentImplant.isEmpty()) {
					// When no sleeve fits, the table keeps its previous rows but is hidden.
					m_SleevePanel.setVisible(false);	
					RxLogWriter.LOG.debug("No sleeves found for implant: " + m_CurrentImplantLib.toStringShort());
			} else{
				RxLogWriter.LOG.debug("Found " + sleevesOfCurrentImplant.size() + 
						"  sleeves found for implant:" + m_CurrentImplantLib.toStringShort());
				Object tableData[][] = new Object[sleevesOfCurrentImplant.size()][3];
				for (int i=0;i<sleevesOfCurrentImplant.size();i++){
					CSleeveLib sleeve = sleevesOfCurrentImplant.get(i);
					tableData[i][0] = sleeve.getProductLine();
					tableData[i][1] = sleeve.getModel();
					tableData[i][2] = new Integer(sleeve.getExternalId());
				}
				m_SleeveTableModel.setData(tableData);
				m_SleevePanel.setVisible(true);
			}
		
		} else{
			m_SleevePanel.setVisible(false);	
		}
	}
	
	/**
	 * Builds the sleeve table and its scroll pane. A mouse listener lets a second click on the
	 * selected row clear it, and a selection listener finds the sleeve by external id and renders
	 * it at the right offset.
	 */
	private JScrollPane createSleevePanel(){
		m_SleeveTable = new JTable();
		m_SleeveTableModel = new ImplantTableModel(7);
		m_SleeveTable.setModel(m_SleeveTableModel);
		m_SleeveTable.setAutoCreateRowSorter(true);
		m_SleeveTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_SleeveTable.setColumnSelectionAllowed(false);
		m_SleeveTable.setAutoCreateColumnsFromModel(true);
		m_SleeveTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		m_SleeveTable.getTableHeader().setReorderingAllowed(false);
		m_SleeveTable.setRowSelectionAllowed(true);
		m_SleeveTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		m_SleeveTable.setDefaultRenderer(Double.class, new TableDoubleRenderer(true));
		m_SleeveTable.setDefaultRenderer(String.class, new TableStringRenderer(true));
		// Column 0 holds the product line and gets most of the width.
		m_SleeveTable.getColumnModel().getColumn(0).setPreferredWidth(295);
		
		final ListSelectionModel rowSM = m_SleeveTable.getSelectionModel();
		// Click after the selection update: first click on row 2 stores 2; a second click on row 2
		// finds the anchor equal to it and clears the selection, the rendered sleeve and
		// m_CurrentSleeveLib.
		m_SleeveTable.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e){
				if (rowSM.isSelectionEmpty())
					m_LastSleeveSelectionIndex = -1;
				//clicking the selected row again clears the selection
				else if (m_LastSleeveSelectionIndex == rowSM.getAnchorSelectionIndex()){
					
					RxLogWriter.LOG.debug("clicekd on table " + rowSM.getAnchorSelectionIndex());
					rowSM.clearSelection();
					m_parentDlg.getRenderer().clearSleeve();
					m_LastSleeveSelectionIndex = -1;
					m_CurrentSleeveLib = null;
				}
				else
					m_LastSleeveSelectionIndex = rowSM.getAnchorSelectionIndex();
			}
		});
		// Resolves the selected sleeve and renders it over the current implant.
		rowSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				if (e.getValueIsAdjusting())
					return;
				
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()){
					int selectedRow = 
						m_SleeveTable.convertRowIndexToModel(lsm.getAnchorSelectionIndex());
					final Object value = m_SleeveTableModel.getHiddenValue(selectedRow);
					// Rows without a stored id are ignored and the previous sleeve stays current.
					if(value == null){
						return;
					}
					
					final int externalId = ((Integer)value).intValue();
					m_CurrentSleeveLib = null;
					// In 2D mode no sleeve is looked up, so m_CurrentSleeveLib stays null.
					if(!m_Lib2D){
						for(CSleeveLib sleeveLib:m_Sleeves){
							if(sleeveLib.getExternalId()==externalId){
								m_CurrentSleeveLib = sleeveLib;
								break;
							}
						}
					}
					if(m_RenderingEnabled){
						if(m_CurrentSleeveLib!=null){
							RxLogWriter.LOG.debug("Selected Sleeve: "+
									m_CurrentSleeveLib.getManufacturer() +
									" product Line: " + m_CurrentSleeveLib.getProductLine() +
									" model: "+m_CurrentSleeveLib.getModel());
							// The implant's catalog length plus its drill tip length is the length
							// the sleeve offsets are checked against.
							final double catalogLen = m_CurrentImplantLib.getCatalogLength() +
								m_CurrentImplantLib.getDrillTipLength();
							// A negative total length means required data is missing; an error is
							// shown and nothing is rendered.
							if(catalogLen < 0){
								JOptionPane.showMessageDialog(null,
										ResImg.L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING,
										ResImg.MSG_INPUT_ERROR,
										JOptionPane.ERROR_MESSAGE);
								return;
							}
							if(m_ImplantTesting){
								RxLogWriter.LOG.debug("Valid steps for sleeve with external id "+
										externalId);
							}
							// An empty list of valid steps means the sleeve has no usable position
							// for this length, reported as an error.
							final Vector<ValidSleeveStep> offsets = 
								m_CurrentSleeveLib.getValidOffsets(catalogLen,m_ImplantTesting);
							if(offsets.isEmpty()) {
								JOptionPane.showMessageDialog(null,
										ResImg.L_SLEEVE_ERROR_OFFSETS_MISSING,
										ResImg.MSG_INPUT_ERROR,
										JOptionPane.ERROR_MESSAGE);
							} else {
								//implant position is offset from the center of the 
								//sleeve --> catalogLen/2 is center 
								final double offset = catalogLen/2d +
									m_CurrentSleeveLib.getMinImplantOffset(catalogLen);
								final Vector3d translation = new Vector3d(0,offset,0);
								m_parentDlg.getRenderer().updateSleeve(
										m_CurrentSleeveLib.getSourceFile(),
										m_CurrentSleeveLib.getColor(),
										translation);								
							}
						}else if(m_CurrentImplantLib != null){
							//display implant without sleeve
							final int halfLen = (int) (-1.d * m_CurrentImplantLib.getLength() / 2d);
							final Vector3d translation = new Vector3d(0d, halfLen, 0d);
							m_parentDlg.getRenderer().updateImplant(
									"geometries/sleeves/", 
									m_CurrentImplantLib.getSourceFile(),
									m_CurrentImplantLib.getColor(), translation);						
						}
					}
				}
			}
		});
		
		JScrollPane sleeveTableScrollPane = new JScrollPane(m_SleeveTable);
		sleeveTableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sleeveTableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		return(sleeveTableScrollPane);
	}
	
	/**
	 * Creates the toolbar actions in display order. Delete is followed by a spacer, Set default is
	 * added only when defaults are enabled, and Add all only in testing mode, though every button
	 * is registered for usage tracking.
	 */
	private void createImplantLibraryButtons(final boolean fixationPins){
		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				onNewImplant();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_NEW_IMPLANT_TO_LIB);
		m_ButtonNew = new JToggleButton(action);
		m_ButtonNew.setText(ResImg.L_NEW);
		m_LibraryButtonsImp.add(m_ButtonNew);
		UsageTrackingTools.register(m_ButtonNew, "ResImg.L_NEW", "ImplantLibImplantTab") ;


		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				onCopyImplant();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_COPY_OF_IMPLANT);
		m_ButtonCopyImp = new JToggleButton(action);
		m_ButtonCopyImp.setText(ResImg.L_COPY);
		// Copy, Properties, Delete, Set default and Add all start disabled; the tree and table
		// listeners enable them.
		m_ButtonCopyImp.setEnabled(false);
		m_LibraryButtonsImp.add(m_ButtonCopyImp);
		UsageTrackingTools.register(m_ButtonCopyImp, "ResImg.L_COPY", "ImplantLibImplantTab") ;

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				// The fixation-pin flag is captured so the properties dialog opens in the mode of
				// this tab.
				onImplantProperties(fixationPins);
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.L_IMPLANT_PROPERTIES);
		m_ButtonPropertiesImp = new JToggleButton(action);
		m_ButtonPropertiesImp.setText(ResImg.L_PROPERTIES);
		m_ButtonPropertiesImp.setEnabled(false);
		m_LibraryButtonsImp.add(m_ButtonPropertiesImp);
		UsageTrackingTools.register(m_ButtonPropertiesImp, "ResImg.L_PROPERTIES", "ImplantLibImplantTab") ;

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				onDeleteImp();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_DELETE_IMPLANT_FROM_LIB);
		m_ButtonDeleteImp = new JButton(action);
		m_ButtonDeleteImp.setText(ResImg.L_DELETE);
		m_ButtonDeleteImp.setEnabled(false);
		m_LibraryButtonsImp.add(m_ButtonDeleteImp);
		// Null entry marks the spacer before the optional buttons.
		m_LibraryButtonsImp.add(null);
		UsageTrackingTools.register(m_ButtonDeleteImp, "ResImg.L_DELETE", "ImplantLibImplantTab") ;

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				onDefaultSet();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION,ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
		m_ButtonAsDefaultLImp = new JButton(action);
		m_ButtonAsDefaultLImp.setText(ResImg.L_SET_DEFAULT);
		m_ButtonAsDefaultLImp.setEnabled(false);
		if(m_DefaultEnabled){
			m_LibraryButtonsImp.add(m_ButtonAsDefaultLImp);
		}
		UsageTrackingTools.register(m_ButtonAsDefaultLImp, "ResImg.L_SET_DEFAULT", "ImplantLibImplantTab") ;
		
		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				onAddAllImplants();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION,"Adds all "+
				"of selected product group.");
		m_ButtonAddAllLImp = new JButton(action);
		m_ButtonAddAllLImp.setText("Add all");
		m_ButtonAddAllLImp.setEnabled(false);
		if(m_ImplantTesting){
			m_LibraryButtonsImp.add(m_ButtonAddAllLImp);
		}
		UsageTrackingTools.register(m_ButtonAddAllLImp, "Add all", "ImplantLibImplantTab") ;
	}
	
	/**
	 * Unlike the checkbox handler, this also refreshes the parent's manufacturer list before
	 * rebuilding the tree.
	 */
	private void onShowFavorites(boolean show){
		if (m_ShowFavorites != show){
			m_ShowFavorites = show;
			m_parentDlg.updateManufacturerCombo();
			populateImplantTree();
		}
	}
	
	/**
	 * Rebuilds the tree from the favorite or full product-line map, with manufacturers sorted by
	 * name. The selection listener is detached during the rebuild so clearing and refilling does
	 * not run the table-loading code, then attached again.
	 */
	public void populateImplantTree(){
		m_DynamicTreeImp.tree.removeTreeSelectionListener(m_TreeListenerImp);
		m_DynamicTreeImp.clear();
		m_DynamicTreeImp.tree.expandRow(0);
		m_DynamicTreeImp.tree.setRootVisible(false);

		// The tree always gets the favorite map so it can mark favorites even when all lines are
		// shown.
		m_DynamicTreeImp.setFavorites(m_ProdLnByManufacImpFavorite);
		
		Vector<String> orderedManus = new Vector<String>();
		
		Hashtable<String,Vector<String>> prodLnByManufacImp =
			m_ShowFavorites?m_ProdLnByManufacImpFavorite:
				m_ProdLnByManufacImp;
		
		// Insertion sort by String.compareTo, which is case-sensitive: keys C, A, B give [C], then
		// [A, C], then B stops before C giving [A, B, C].
		Enumeration<String> e = prodLnByManufacImp.keys();
		
		while(e.hasMoreElements()){
			final String manu = e.nextElement();
			if(orderedManus.isEmpty()){
				orderedManus.add(manu);
			}else{
				int index=0;
				for(String m:orderedManus){
					if(m.compareTo(manu) > 0){
						break;
					}
					index++;
				}
				orderedManus.add(index, manu);//adds to first free space or displace next ones
			}
		}
		for(String omanu:orderedManus){
			final DefaultMutableTreeNode node =
				m_DynamicTreeImp.addObject(omanu);
			final Vector<String> prodLns = 
				prodLnByManufacImp.get(omanu);
			// Product lines keep the order stored in the map's vector.
			for(int i=0;i<prodLns.size();i++){
				final String prodLn = prodLns.get(i);
				m_DynamicTreeImp.addObject(node, prodLn);
			}
		}
		m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
	}	
	
	/**
	 * Switches between the short and full column layouts and rebuilds the rows for the selected
	 * product line. It then reselects the previous entry by external id and renders it again.
	 */
	private void showAllImplantTableValues(final boolean show){
		if(m_ShowAllImplantTableValues!=show){//value change
			m_ShowAllImplantTableValues = show;
			// Saved first because setModel clears the row selection, and the selection listener
			// then sets m_CurrentImplantLib to null.
			final CImplantLib currentImp = m_CurrentImplantLib;
			if(m_ShowAllImplantTableValues){
				if(m_ImplantTesting){
					m_ImplantTableModel = new ImplantTableModel(5);
				}else if(m_isImplants){
					m_ImplantTableModel = new ImplantTableModel(3);
				}else{
					m_ImplantTableModel = new ImplantTableModel(8);
				}
				m_ImplantTable.setModel(m_ImplantTableModel);
			}else{
				m_ImplantTableModel = new ImplantTableModel(6);
				m_ImplantTable.setModel(m_ImplantTableModel);
			}
			//update table data!
			final DefaultMutableTreeNode node = 
				(DefaultMutableTreeNode)
						m_DynamicTreeImp.tree.
							getLastSelectedPathComponent();
			// Only a product-line node has table rows to rebuild; a manufacturer node leaves the
			// table empty.
			if(node != null && node.isLeaf()){
				//create table data again -> picks up the show all flag
				setImplantTableValues(node.getParent().toString()+"|"+node.toString());
			}
			if(currentImp != null){
				int libId = currentImp.getExternalId();
				if(m_CurrentImplantTable!=null){
					for(int i=0;i<m_CurrentImplantTable.size();i++){
						int id = m_CurrentImplantTable.get(i).getExternalId();
						if(id == libId){
							ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
							// The index i comes from m_CurrentImplantTable, whose order matches
							// the rows just built.
							rowSM.setSelectionInterval(i, i);

							m_CurrentImplantLib = m_CurrentImplantTable.get(i);
							if(m_RenderingEnabled){
								if(m_CurrentImplantLib != null){
									int halfLen = (int) (-1.d * m_CurrentImplantLib.getLength() / 2d);
									Vector3d translation = new Vector3d(0d, halfLen, 0d);
									m_parentDlg.getRenderer().updateImplant(
											"geometries/implants/", m_CurrentImplantLib.getSourceFile(),
											m_CurrentImplantLib.getColor(), translation);
								}
							}
							return;
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Testing-mode debug output only: for each entry it logs the fitting sleeves and how many
	 * attributes each sleeve has.
	 */
	private void dumpImplantsAndSleeves(
			final Vector<CImplantLib> implants){
		if(implants == null || implants.isEmpty()){
			return;
		}
		for(int i=0;i<implants.size();i++){
			final CImplantLib cimplantlib = implants.get(i);
			final int impExternalId = cimplantlib.getExternalId();
			final int impType = cimplantlib.getImplantType();
			Vector<CSleeveLib> sleevesOfCurrentImplant = new Vector<CSleeveLib>();
			
			for(CSleeveLib sleeveLib:m_Sleeves){
				if(sleeveLib.isSleeveOfImplant(impType, impExternalId, m_ImplantTesting) &&
						!sleevesOfCurrentImplant.contains(sleeveLib.getProductLine())){
					sleevesOfCurrentImplant.add(sleeveLib);
				}
			}
			RxLogWriter.LOG.debug("CIMPLANTLIB: "+cimplantlib.toStringShort());
			if(sleevesOfCurrentImplant.isEmpty()) {
				RxLogWriter.LOG.debug("\t\tNo sleeves found");
			} else{
				RxLogWriter.LOG.debug("\tFound " + sleevesOfCurrentImplant.size() + 
						"  sleeves found for implant:" + cimplantlib.toStringShort());
				for(CSleeveLib cl:sleevesOfCurrentImplant){
					LinkedList<SleeveLibAttr> attribs = cl.getAttributes();
					if(attribs == null || attribs.isEmpty()){
						RxLogWriter.LOG.debug("\t\tNo attributes found");
					}else{
						RxLogWriter.LOG.debug("\t\tFound " + attribs.size() + 
								"  attributes found for sleeve:" + cl.toStringShort());
					}
				}
				
			}
					
		}
	}

	/**
	 * Opens the add dialog prefilled with the product-line map and no source entry.
	 */
	private void onNewImplant(){
		if(m_ImplantAddDlg==null){
			m_ImplantAddDlg = new ImplantLibElementDlg(this,m_DialogOwner,m_ButtonNew,1);
		}
		m_ImplantAddDlg.setCylinderValues(m_ProdLnByManufacImp,null);
		
		m_ImplantAddDlg.setVisible(true);
	}
	
	/**
	 * With no entry selected, a blank template carries the selected node's manufacturer, and for a
	 * leaf its product line, into the copy dialog; with nothing selected nothing happens. An
	 * external entry is copied at once without a dialog; others open the dialog prefilled with the
	 * entry.
	 */
	private void onCopyImplant(){
		if(m_ImplantCopyDlg == null){ 
			m_ImplantCopyDlg = new ImplantLibElementDlg(this,m_DialogOwner,m_ButtonCopyImp,4);
		}
		if(m_CurrentImplantLib==null){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)
					m_DynamicTreeImp.tree.getLastSelectedPathComponent();
				if(node != null){
					CImplantLib ilm = new CImplantLib(0,0,0,0,Color.BLUE);
					if(node.isLeaf()){
						ilm.setManufacturer(node.getParent().toString());
						ilm.setProductLine(node.toString());
					} else {
						ilm.setManufacturer(node.toString());
					}
					m_ImplantCopyDlg.setCylinderValues(m_ProdLnByManufacImp,ilm);
					m_ImplantCopyDlg.setVisible(true);
				}
		} else {
			if (m_CurrentImplantLib.external()) {
				CImplantLib newImplant = new CImplantLib(m_CurrentImplantLib.getImplantLib());   
				// The copy starts with library id 0 before it is added.
				newImplant.getImplantLib().setImplantLibID(0);
				createNewImplant(newImplant);
				// No dialog opened here, so the toggle button is released directly.
				m_ButtonCopyImp.setSelected(false);
			} else {
				m_ImplantCopyDlg.setCylinderValues(m_ProdLnByManufacImp,m_CurrentImplantLib);
				m_ImplantCopyDlg.setVisible(true);
			}
		}
	}

	/**
	 * Needs a selected entry; the Properties button is enabled only while a table row is selected.
	 * External entries and the others each use their own reused dialog, with the mode number also
	 * chosen by the fixation-pin flag.
	 */
	private synchronized void onImplantProperties(boolean fixator){
		if (m_CurrentImplantLib.external()) {
			if(m_RealisticImplantPropDlg == null){
				m_RealisticImplantPropDlg = 
					new ImplantLibElementDlg(this,m_DialogOwner,m_ButtonPropertiesImp,(fixator)?6:3);
			}
			m_RealisticImplantPropDlg.setRealisticValues(m_CurrentImplantLib);
			m_RealisticImplantPropDlg.setVisible(true);
		} else {
			if(m_CylinderImplantPropDlg == null){
				m_CylinderImplantPropDlg = 
					new ImplantLibElementDlg(this,m_DialogOwner,m_ButtonPropertiesImp,(fixator)?7:2);
			}
			m_CylinderImplantPropDlg.setCylinderValues(null,m_CurrentImplantLib);
			m_CylinderImplantPropDlg.setVisible(true);
		}
	}
	
	/**
	 * With no table rows selected, deletes the selected tree node and all its contents after
	 * confirmation. Otherwise it deletes each selected entry by model name, then reselects the
	 * product line and reloads its table.
	 */
	private void onDeleteImp(){
		int selection[] = m_ImplantTable.getSelectedRows();
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
			m_DynamicTreeImp.tree.getLastSelectedPathComponent();
	
		if(selection.length == 0){
			if(node != null){
				int n = JOptionPane.showConfirmDialog(this,
					ResImg.MSG_DELETE_FOLDER + " " + 
						node.toString() + 
							" "+ResImg.MSG_AND_ALL_ITS_CONTENTS, 
							ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
				if(n == JOptionPane.YES_OPTION){
					MutableTreeNode parent = (MutableTreeNode) node.getParent();
					
					if(parent != null){
						try{
							// A child of the root is a whole manufacturer, so the product line is
							// passed as null.
							if(parent.equals(m_DynamicTreeImp.rootNode)){
								m_Controller.deleteLibraryImplants(node.toString(), null);
							}else {
								m_Controller.deleteLibraryImplants(parent.toString(), node.toString());
							}
						}catch(Exception e){
							RxLogWriter.LOG.catching(e);
						}
						
						setImplantTableValues(null);
					}
				}
			}
		}else{
			Iterator<CImplantLib> impIter;
			int n = JOptionPane.showConfirmDialog(this,
				ResImg.MSG_DELETE_IMPLANT_FROM_LIB,
					ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
			if(n == JOptionPane.YES_OPTION){
				// Rows are matched by model name within the selected product line's entries; the
				// first match is deleted.
				Vector<CImplantLib> v = m_TableValuesImp.get(
					node.getParent().toString()+"|"+node.toString());
				for(int i=0;i<selection.length;i++){
					String model = (String) m_ImplantTable.getValueAt(selection[i], 0);
					try{
						impIter = v.iterator();
						while(impIter.hasNext()){
							CImplantLib imp = impIter.next();
							if(imp.getModel().equals(model)){
								m_Controller.deleteLibraryImplant( imp);
								break;
							}
						}
					}catch(Exception e){RxLogWriter.LOG.catching(e);}
				}
				
				RxLogWriter.LOG.debug("node " + node.getParent());
				// The node is looked up again by names before it is reselected and its table
				// reloaded.
				node = m_DynamicTreeImp.locateNode(
						node.getParent().toString(), 
						node.toString());
				
				m_DynamicTreeImp.setNodeSelected(node);
				setImplantTableValues(node.getParent().toString()+"|"+node.toString());
			}
		}
	} 
	
	public void collapseDynamicTree(){
		m_DynamicTreeImp.collapseAll();
	}	

	/**
	 * Passes the current entry to the controller; the button is enabled only for entries with a
	 * positive external id.
	 */
	public void onDefaultSet() {
		m_Controller.setDefaultImplant(
				m_CurrentImplantLib);
	}
	
	/**
	 * With no product line table loaded, collects every entry whose key starts with the selected
	 * manufacturer's name; otherwise adds the listed entries. The parent dialog closes in every
	 * case.
	 */
	private void onAddAllImplants(){
		if(m_CurrentImplantTable == null){
			if (m_CurrentManufacturerImp != null){
				Vector<CImplantLib> manusImplants = new 
					Vector<CImplantLib>();
				
				for(String manuProduct : m_TableValuesImp.keySet()){
					if(manuProduct.startsWith(m_CurrentManufacturerImp)){
						manusImplants.addAll(m_TableValuesImp.get(manuProduct));
					}
				}
				m_Controller.addAllImplants(manusImplants);
			}
		}else{
			m_Controller.addAllImplants(m_CurrentImplantTable);
		}
		m_parentDlg.close();
	}

	/**
	 * Adds the entry through the controller, makes it current, selects its product line node if
	 * found, and reloads that line's table; a controller failure is only logged.
	 */
	public void createNewImplant(final CImplantLib implant){
		try {
			m_Controller.addLibraryImplant(implant);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		m_CurrentImplantLib = implant;
		final String imanu = implant.getManufacturer();
		final String iprodLn = implant.getProductLine();
		final String pl = imanu+"|"+iprodLn;
		DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(
				imanu, iprodLn);
		if (node != null)
			m_DynamicTreeImp.setNodeSelected(node);
		RxLogWriter.LOG.debug("set table values "+pl);
		setImplantTableValues(pl);
		
	}
	
	/**
	 * Makes the entry current and shows its product line; the node is selected without a null
	 * check.
	 */
	public void updateImplant(final CImplantLib implant){
		m_CurrentImplantLib = implant;
		final String imanu = m_CurrentImplantLib.getManufacturer();
		final String iprodLn = m_CurrentImplantLib.getProductLine();
		DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(
				imanu, iprodLn);
		m_DynamicTreeImp.setNodeSelected(node);
		setImplantTableValues(imanu+"|"+iprodLn);
	}
	
	/**
	 * Opens this tab in the parent, sets the tooth mask for implants, and selects the product
	 * line. When libId is 0 or more it selects and renders the matching entry, then reselects the
	 * current sleeve. A null manufacturer skips tree selection; a missing node or a negative libId
	 * ends early.
	 */
	public void openCurrentImplantLib(
			final String imanu, final String iprodLn,
			final int libId, final int toothMask){
		if(m_DynamicTreeImp == null){
			return;
		}
		m_parentDlg.openLibraryTab(m_isImplants);
		
		if(m_isImplants){
			m_ToothRangePanel.setToothMask(toothMask);
		}
		if(imanu!=null){
			DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(imanu, iprodLn);
			if(node==null){
				return;
			}
			m_DynamicTreeImp.setNodeSelected(node);
		}
		if(libId<0){
			return;
		}
		// The lookup relies on m_CurrentImplantTable already holding the selected product line's
		// rows.
		if(m_CurrentImplantTable!=null){

			for(int i=0;i<m_CurrentImplantTable.size();i++){
				final int id = m_CurrentImplantTable.get(i).getExternalId();
				if(id == libId){
					ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
					rowSM.setSelectionInterval(i, i);

					m_CurrentImplantLib = m_CurrentImplantTable.get(i);
					if(m_RenderingEnabled){
						if(m_CurrentImplantLib != null){
							final int halfLen = (int) (-1.d * m_CurrentImplantLib.getLength() / 2d);
							final Vector3d translation = new Vector3d(0d, halfLen, 0d);
							m_parentDlg.getRenderer().updateImplant(
									"geometries/implants/", m_CurrentImplantLib.getSourceFile(),
									m_CurrentImplantLib.getColor(), translation);
						}
					}
					break;
				}
			}
		}
		// Runs after the implant row is selected, because that selection refills the sleeve table.
		openCurrentSleeveLib();
	}
	
	/**
	 * Selects the sleeve row whose hidden external id matches the current sleeve; nothing happens
	 * without a current sleeve or manufacturer.
	 */
	private void openCurrentSleeveLib(){
		if(m_CurrentSleeve == null || m_CurrentSleeve.getManufacturer() == null){
			return;
		}
		final String sleeveManu = 
			m_CurrentSleeve.getManufacturer();

		final String prodLn = 
			m_CurrentSleeve.getProductLine();
		final int libId = 
			m_CurrentSleeve.getExternalID();
		
		if(m_SleeveTableModel!=null){

			for(int i=0;i<m_SleeveTableModel.getRowCount();i++){
				// Loops over view rows, converting each to a model row to read its hidden id, then
				// selects the view row.
				final int selectedRow = 
					m_SleeveTable.convertRowIndexToModel(i);
				final Object id = m_SleeveTableModel.getHiddenValue(selectedRow);
				if(id!=null && ((Integer)id).intValue() == libId){
					ListSelectionModel rowSM = m_SleeveTable.getSelectionModel();
					rowSM.setSelectionInterval(i, i);
					
					return;
				}
			}
		}
		
	}
	
	/**
	 * Dispatches on the event id: 4 reloads the library; 9 reloads it only in the tab that fired
	 * the favorite change and reopens the previous place; 8 refreshes the current product line; 7
	 * replaces the sleeve list; 1, 2 and 5 take the plan's current implant.
	 */
	@Override
	public void modelChangePerformed(final ModelChangeEvent event){
		final int id = event.getID();
		if(id == 4){
			final ImplantLibrary lib = (ImplantLibrary) event.getSource();
			populateImplantLibrary(lib);
		}
		else if (id == 9)
		{
			// The flag was set by the favorite setters, so the other tab ignores this event.
			if (m_isImplants == m_parentDlg.m_FavoriteFiredFromImplants){
				final ImplantLibrary lib = (ImplantLibrary) event.getSource();
				populateImplantLibrary(lib);
				
				if (m_CurrentImplantLib != null){
					String imanu = m_CurrentImplantLib.getManufacturer();
					String iprodLn = m_CurrentImplantLib.getProductLine();
					openCurrentImplantLib(imanu, iprodLn,
							m_CurrentImplantLib.getExternalId(), 0);
					
					// Restores the scroll position saved before the favorite change.
					m_TreeScrollPaneImplant.getVerticalScrollBar().setValue(m_LastImplantTreeSliderPosition);
				}else if (m_LastImplantNode != null){
					openCurrentImplantLib(m_LastImplantNode[0],
							m_LastImplantNode[1],-1, 0);
					
					m_TreeScrollPaneImplant.getVerticalScrollBar().setValue(m_LastImplantTreeSliderPosition);

				}
			}
		}
		else if (id == 8)
		{
			if (m_CurrentImplantLib != null){
				String imanu = m_CurrentImplantLib.getManufacturer();
				String iprodLn = m_CurrentImplantLib.getProductLine();
				String pl = imanu+"|"+iprodLn;
				setImplantTableValues(pl);

				m_TreeScrollPaneImplant.getVerticalScrollBar().setValue(m_LastImplantTreeSliderPosition);
			}
		}		
		else if(id == 7){
			final ImplantLibrary lib = (ImplantLibrary) event.getSource();
			m_Sleeves = lib.getSleeves();
		}
		else if (id == 2 ||
				id == 5 ||
				id == 1){
			final IImplantStateNotifier plan = (IImplantStateNotifier) event.getSource();
			setCurrentImplant(plan.getCurrentImplant());
		}
		
	}
	
	/**
	 * Matches only when both a plan implant and a library entry are current; the tooth mask is 0
	 * when there is no tooth panel, as for fixation pins.
	 */
	public void onOK(){		
		if (m_CurrentImplant != null && m_CurrentImplantLib != null){
			m_Controller.matchCurrentImplant(m_CurrentImplantLib, m_CurrentSleeveLib, 
					(m_ToothRangePanel != null) ?  m_ToothRangePanel.getToothMask() : 0);
		}
	}
    
    /**
     * Loads the product-line maps for this tab's kind and its entries, passes crowns to the parent
     * unless it is a viewer, then refreshes the manufacturer list and the tree. The tree rebuild
     * must come last because it reads the maps just set; a null library changes nothing.
     */
    private void populateImplantLibrary(final ImplantLibrary lib){
		if(lib == null){
			return;
		}
		if(m_isImplants){
			m_ProdLnByManufacImp =lib.getImplantProdLinesByManufacturer();
			m_ProdLnByManufacImpFavorite =lib.getImplantProdLinesByManufacturerFavorite();
		}else{
			m_ProdLnByManufacImp =lib.getFixationPinProdLinesByManufacturer();
			m_ProdLnByManufacImpFavorite =lib.getFixationPinProdLinesByManufacturerFavorite();			
		}
		
		m_TableValuesImp = 
			lib.getImplants(m_isImplants);
		if(!m_parentDlg.isViewer()){
			m_parentDlg.setCrowns(lib.getCrowns());
		}
		
		m_parentDlg.updateManufacturerCombo();
		
		populateImplantTree();
	}

	/**
	 * Stores the plan's implant and resets the abutment and sleeve before taking them from the
	 * implant. The abutment is taken only when abutments are enabled; the sleeve also needs 3D
	 * mode. The parent's buttons are then updated.
	 */
	public void setCurrentImplant(final CImplant currentImplant) {
		m_CurrentImplant = currentImplant;
		//reset abutment & sleeve
		m_parentDlg.setCurrentAbutment(null);
		m_CurrentSleeve = null;
		
		if (m_CurrentImplant != null && m_parentDlg.isAbutmentsEnabled()
				&& m_CurrentImplant.hasAbutment()) {
			m_parentDlg.setCurrentAbutment(m_CurrentImplant.getAbutment());
		}

		if (m_parentDlg.isAbutmentsEnabled() && !m_Lib2D && m_CurrentImplant != null
				&& m_CurrentImplant.hasSleeve()) {
			setCurrentSleeve(m_CurrentImplant.getSleeve());
		}
		m_parentDlg.adjustMainButtonState();		
	}
	
}
