/*
 * Builds a library dialog with tabs for implants, fixation pins, abutments, crowns and a search
 * page, shown next to a model preview renderer. The implant and fixation pin tabs are two
 * ImplantLibImplantTab instances; abutment browsing, crown picking and search are built here.
 * Every selection updates m_CurrentAbutmentLib, m_SelectedCrown or the implant panel's current
 * library entry, and adjustMainButtonState then decides which of Add and Replace are enabled.
 * Button actions hand the chosen element to the IImplantActionController and close the dialog, and
 * dispose asks the controller to store library changes. Abutment data arrives through
 * modelChangePerformed, which takes the library's maps and rebuilds the manufacturer/product tree.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisSplitPaneUI;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;

/**
 * Listens for model changes so the abutment tree can be rebuilt when a library is loaded; the
 * dialog holds the abutment, crown and search state, while the two implant tabs hold their own.
 */
public class ImplantLibraryDlg extends RxDialog implements ModelChangeListener
{
	private static final long serialVersionUID = -4556737998504909635L;
	/**
	 * Implants and fixation pins are always tabs 0 and 1; the other three indexes are fixed in
	 * createGUI, where -1 marks a tab that is not added, e.g. a non-viewer with abutments disabled
	 * gets abutment -1, crowns 2, search 3.
	 */
	private int m_ImplantTabIndex = 0;
	private int m_FixationPinsTabIndex = 1;
	private int m_AbutmentTabIndex;
	private int m_CrownTabIndex;
	private int m_SearchTabIndex;

	private ImplantLibImplantTab m_ImplantsPanel;
	private ImplantLibImplantTab m_FixationPinsPanel;

	// Abutment tab
	public DynamicTree m_DynamicTreeAbut;
	private JTable m_AbutmentTable;
	private ImplantTableModel m_AbutmentTableModel;
	/**
	 * Abutment library rows keyed by "manufacturer|productLine"; populateAbutmentLibrary replaces
	 * the whole map, so this initial empty map only matters before the first library event.
	 */
	private ConcurrentHashMap<String, Vector<CAbutmentLib>> m_TableValuesAbut 
		= new ConcurrentHashMap<String, Vector<CAbutmentLib>>();
	/**
	 * Manufacturer to product-line names, the source for the abutment tree; null until a library
	 * has been loaded.
	 */
	private Hashtable<String, Vector<String>> m_ProdLnByManufacAbut;
	/**
	 * Buttons of the abutment button row in display order; a null entry stands for a 20-pixel gap.
	 */
	private LinkedList<AbstractButton> m_LibraryButtonsAbut = new LinkedList<AbstractButton>();
	private JButton m_ButtonDeleteAbut;
	private JToggleButton m_ButtonPropertiesAbut;
	private JButton m_ButtonAddAllLAbut;
	private Frame m_DialogOwner;
	private ImplantLibElementDlg m_AbutmentPropDlg;
	/**
	 * Library abutment chosen in the abutment table; cleared on every tab switch.
	 */
	private CAbutmentLib m_CurrentAbutmentLib;
	private CImplantLib m_SelectedCrown;
	/**
	 * Abutment already in the plan, set through setCurrentAbutment; when present, Add matches it
	 * to the chosen library entry instead of adding a new one, and opening the abutment tab
	 * preselects it.
	 */
	private Abutment m_CurrentAbutment;
	/**
	 * Rows currently shown in the abutment table; this is the same Vector held in
	 * m_TableValuesAbut, so sorting it in setAbutmentTableValues also reorders that map entry.
	 */
	private Vector<CAbutmentLib> m_CurrentAbutmentTable;
	private TreeSelectionListener m_TreeListenerAbut;

	//combined parts
	private JTabbedPane m_TabbedPanel;
	private ChangeListener m_TabbListener;
	/**
	 * Toggle button that opened the dialog; dispose unselects it.
	 */
	private JToggleButton m_Source;
	private IImplantActionController m_Controller; 
	private String m_CurrentManufacturerAbut;
	private boolean m_AbutmentsEnabled = false;
	private ImplantCrownPanel m_ImplantCrownPanel;
	private boolean m_IsViewer = false;
	private Font m_DisclaimerFont = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 9);
	private Font m_LibraryLinkFont = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 12);
	
	/**
	 * Extra width reported by the implants tab, added to the abutment split pane size and the
	 * abutment column widths.
	 */
	private int m_WidthExtension = 0;

	//Search page
	private JComboBox m_SearchManuCombo;
	private ActionListener m_SearchManuActionListener;
	private JTextField m_MinLengthField;
    private JTextField m_MaxLengthField;
    private JTextField m_MinDiameterField;
    private JTextField m_MaxDiameterField;
    private JTable m_SearchTable;
    private ImplantTableModel m_SearchTableModel;
    /**
     * Library entries behind the search result rows, in row order; the search table has no row
     * sorter, so a selected row index is also an index into this list.
     */
    private Vector<CImplantLib> m_CurrentSearchTable;
    private JButton m_ButtonAsDefaultS;
    /**
     * m_ButtonAdd is appended here only in createGUI, after the search button row has already been
     * built, so it is shown only in the OK/Cancel row.
     */
    private LinkedList<AbstractButton> m_SearchButtons = new LinkedList<AbstractButton>();

    //common
    private JButton m_ButtonAdd;
    private JComboBox m_ProdLnCombo;
    private ImplantModelRenderer m_Renderer;
    private boolean m_RenderingEnabled = false;
    /**
     * Becomes true once the renderer has been initialised; dispose and clearValues only clear the
     * renderer after that.
     */
    private boolean m_RenderInitdone = false;
	private boolean m_DefaultEnabled = false;
	public boolean m_FavoriteFiredFromImplants = true;
	public IRxApplication m_App;
	private JPanel mainPanel;
	
	/**
	 * Both implant-type tabs must exist before createGUI, which adds their base panels, and the
	 * width extension is read from the implants tab first because the abutment panel uses it; the
	 * true/false argument separates the implants tab from the fixation pins tab.
	 */
	public ImplantLibraryDlg(IRxApplication app, Frame dialogOwner, IImplantActionController controller, boolean defaultEnabled,
			boolean renderingEnabled, boolean abutmentsEnabled, boolean lib2d)
	{
		super(dialogOwner, ResImg.L_IMPLANT_LIBRARY, false, true);
		m_App = app;
		m_DefaultEnabled = defaultEnabled;
		m_RenderingEnabled  = renderingEnabled;
		
		m_DialogOwner = dialogOwner;
		m_Controller = controller;
		m_AbutmentsEnabled = abutmentsEnabled;

		if (m_RenderingEnabled)
		{
			// Without a controller the renderer gets no database controller, as in the standalone
			// harness in main.
			DatabaseController dbc = m_Controller != null ? controller.getDatabaseController() : null;
			m_Renderer = new ImplantModelRenderer(this, dialogOwner, dbc,
					LAFConstants.GREY6, false);
			m_Renderer.setLib2D(lib2d);

			// m_RenderInitdone is still false on this path, so init runs exactly once, during
			// construction.
			if (!m_RenderInitdone)
			{
				RxLogWriter.LOG.debug("Have to init first");
			    m_Renderer.init(lib2d);
			}
			m_RenderInitdone = true;
		} 
		// Viewer mode drops the abutment and crown tabs in createGUI and skips their cleanup in
		// clearValues.
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		
		m_ImplantsPanel = new ImplantLibImplantTab(this, m_Controller, m_DialogOwner, true, lib2d, defaultEnabled, renderingEnabled);
		m_FixationPinsPanel = new ImplantLibImplantTab(this, m_Controller, m_DialogOwner, false, lib2d, defaultEnabled, renderingEnabled);
		
		m_WidthExtension = m_ImplantsPanel.getWidthExtension();
		createGUI();
		if(dialogOwner != null)
			setLocationRelativeTo(dialogOwner);
	}

	public Frame getFrame()
	{
		return m_DialogOwner;
	}

	public IRxApplication getApp()
	{
		return m_App;
	}

	public boolean isAbutmentsEnabled()
	{
		return m_AbutmentsEnabled;
	}

	public boolean isViewer()
	{
		return m_IsViewer;
	}

	public void setCrowns(Hashtable<String, CImplantLib> crowns)
	{
		m_ImplantCrownPanel.setCrowns(crowns);
	}
	
    public ModelChangeListener getImplantsChangeListener()
	{
		return m_ImplantsPanel;
	}

    
    public ModelChangeListener getFixationPinsChangeListener()
	{
		return m_FixationPinsPanel;
	}

    
    public ImplantModelRenderer getRenderer()
    {
    	return m_Renderer;
    }

    /**
     * Tabs are added in a fixed sequence and the index fields are set to match it, so adding,
     * removing or reordering a tab means updating those indexes too.
     */
    private void createGUI()
    {
    	m_TabbedPanel = new JTabbedPane();
		m_TabbedPanel.setOpaque(false);
		m_TabbedPanel.addTab(" " + ResImg.L_IMPLANTS + " ", m_ImplantsPanel.getBasePanel());
		m_TabbedPanel.addTab(" " + ResImg.L_FIXATION_PIN_LIBRARY + " ", m_FixationPinsPanel.getBasePanel());
		
		// Resulting indexes: a full dialog has implant 0, pin 1, abutment 2, crown 3, search 4;
		// without abutments the crown tab moves to 2 and search to 3; a viewer has only implant,
		// pin and search at 2.
		if (!m_IsViewer)
		{
			if (m_AbutmentsEnabled)
			{
				m_TabbedPanel.addTab(" " + ResImg.L_ABUTMENT_LIBRARY, createAbutmentLibPanel());
				m_AbutmentTabIndex = 2;
				m_CrownTabIndex = 3;
				m_SearchTabIndex = 4;
			} else
			{
				m_AbutmentTabIndex = -1;
				m_CrownTabIndex = 2;
				m_SearchTabIndex = 3;
			}
			
			m_TabbedPanel.addTab(" " + ResImg.L_CROWNS, createCrownPanel());
		} else
		{
			m_AbutmentTabIndex = -1;
			m_CrownTabIndex = -1;
			m_SearchTabIndex = 2;
		}
	    
		m_TabbedPanel.addTab(" " + ResImg.L_SEARCH + " ", createLibrarySearchPanel());
	    
	    // Every tab switch wipes search inputs, the implant tables, the crown choice and the
	    // abutment choice, then reselects the plan's current element on the tab just opened.
	    m_TabbListener = new ChangeListener()
	    {
	    	public void stateChanged(ChangeEvent ce)
	    	{
	    		int index = m_TabbedPanel.getSelectedIndex();
	    		
	    		clearValues();	
	    		m_ImplantsPanel.clearCurrentImplantLib();
	    		m_CurrentAbutmentLib = null;
	    		
	    		// The preview is hidden only while the crown tab is selected.
	    		m_Renderer.setVisible(index != m_CrownTabIndex);
				if (m_AbutmentsEnabled && index == m_AbutmentTabIndex)
				{
					openCurrentAbutmentLib();
				}
				if (index == m_ImplantTabIndex)
				{
					if (m_ImplantsPanel.getCurrentImplant() != null)
					{
						Implant implant = m_ImplantsPanel.getCurrentImplant().getImplant();
						// Implants reopen with their tooth number; the fixation pin branch below
						// always passes 0.
						m_ImplantsPanel.openCurrentImplantLib(implant.getManufacturer(), implant.getProductLine(), 
								implant.getImplantLibID(), implant.getToothNumber());
					}
				} else if (index == m_FixationPinsTabIndex)
				{
					if (m_FixationPinsPanel.getCurrentImplant() != null)
					{
						Implant implant = m_FixationPinsPanel.getCurrentImplant().getImplant();
						m_FixationPinsPanel.openCurrentImplantLib(implant.getManufacturer(), implant.getProductLine(), 
								implant.getImplantLibID(), 0);
					}
				}
				
				adjustMainButtonState();
	    	}
	    };
	    
	    m_TabbedPanel.addChangeListener(m_TabbListener);
	    
		// The tab pane and the renderer sit side by side inside nested box panels; the renderer's
		// width is pinned to 70 pixels at the end of this method.
		JPanel tabbedRendX = new JPanel();
		tabbedRendX.setLayout(new BoxLayout(tabbedRendX, BoxLayout.X_AXIS));
		JPanel tabbedRendY = new JPanel();
		tabbedRendY.setLayout(new BoxLayout(tabbedRendY, BoxLayout.Y_AXIS));
	    tabbedRendY.add(m_TabbedPanel);
	    tabbedRendX.add(tabbedRendY);
	    tabbedRendX.add(m_Renderer);
	    
	    JPanel tabbedX = new JPanel();
	    tabbedX.setLayout(new BoxLayout(tabbedX, BoxLayout.X_AXIS));
		tabbedX.add(tabbedRendX);
		
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(tabbedX);
		getContentPane().add(mainPanel);
		
		tabbedRendX.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true));
		
		Action action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddImplant();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_ADD_IMPLANT_OF_TYPE);
		m_ButtonAdd = new JButton(action);
		m_ButtonAdd.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
		m_ButtonAdd.setEnabled(false);
		// This list was already laid out by createLibrarySearchPanel, so adding the button here
		// does not place it in the search tab.
		m_SearchButtons.add(m_ButtonAdd);

		PanelFactory.setDockedLookAndFeelToChildren(m_ButtonAdd);
		
		// finally, create the buttons using default spacing
		JPanel rxPanel = addOkCancelPanel();
		// Insertion indexes count within the OK/Cancel panel; the three insertions below at 1, 2
		// and 3 each push the Add button one place right, so it ends at index 5 and the order
		// becomes first button, strut, disclaimer, strut, second button, Add.
		rxPanel.add(m_ButtonAdd, 2);

		// A read-only, word-wrapping text area without scroll bars serves as a multi-line label
		// for the disclaimer; 3 rows by 70 columns give its preferred size.
		JTextArea disclaimerLabel2 = new JTextArea(3, 70);
		disclaimerLabel2.setLineWrap(true);
		disclaimerLabel2.setEditable(false);
		disclaimerLabel2.setWrapStyleWord(true);
		disclaimerLabel2.setFont(m_DisclaimerFont);
		disclaimerLabel2.setForeground(Color.white);
		disclaimerLabel2.setBackground(getBackground());
		disclaimerLabel2.setOpaque(false);
		disclaimerLabel2.setText(ResImg.MSG_IMPLANT_LIBRARY_DISCLAIMER);
		JScrollPane disclaimerPane = new JScrollPane(disclaimerLabel2);
		disclaimerPane.setAutoscrolls(true);
		disclaimerPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		disclaimerPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		disclaimerPane.setOpaque(false);
		disclaimerPane.getViewport().setOpaque(false);
		disclaimerPane.setBorder(null);
		disclaimerPane.setBackground(getBackground());

	    rxPanel.add(Box.createHorizontalStrut(5), 1);
	    rxPanel.add(disclaimerPane, 2);
	    rxPanel.add(Box.createHorizontalStrut(5), 3);
		disclaimerLabel2.setBorder(null);
		JPanel libraryLinkPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		libraryLinkPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		libraryLinkPanel.add(Box.createHorizontalGlue());
		PanelFactory.setDockedLookAndFeel(libraryLinkPanel);
		// The panel gets a FlowLayout with no horizontal gap, replacing the box layout, so the
		// lead text and the link read as one line.
		FlowLayout layout = new FlowLayout();
		layout.setHgap(0);
		libraryLinkPanel.setLayout(layout);	
		libraryLinkPanel.setAlignmentX(0.5f);
		libraryLinkPanel.setAlignmentY(0.f);
		addPanel(libraryLinkPanel, getContentPane());
		JTextPane libraryLinkText = new JTextPane();
		libraryLinkText.setText(ResImg.MSG_IMPLANT_LIBRARY_LINK_TEXT);
		libraryLinkText.setFont(m_LibraryLinkFont);
		libraryLinkText.setForeground(Color.white);
		libraryLinkText.setBackground(getBackground());
		libraryLinkText.setEditable(false);
		libraryLinkText.setBorder(null);
		JTextPane libraryLink = new JTextPane();
		libraryLink.setFont(m_LibraryLinkFont);
		libraryLink.setForeground(Color.white);
		libraryLink.setBackground(getBackground());
		libraryLink.setEditable(false);
		StyledDocument doc = libraryLink.getStyledDocument();
		libraryLink.setText(ResImg.L_IMPLANT_LIBRARY_LINK);
		SimpleAttributeSet keyWord = new SimpleAttributeSet();
		StyleConstants.setForeground(keyWord, LAFConstants.LIGHT_BLUE);
		StyleConstants.setBackground(keyWord, getBackground());
		StyleConstants.setUnderline(keyWord, Boolean.TRUE);
		StyleConstants.setBold(keyWord, false);
		
		
		// The whole link label gets underlined light-blue attributes from offset 0 over its full
		// length, so it looks like a hyperlink.
		doc.setCharacterAttributes(0, ResImg.L_IMPLANT_LIBRARY_LINK.length(), keyWord, false);
		final String URL = "https://www.implant-vendor.example/software/implant-library/";		
		// Any release except the right button opens the fixed library web page; a failure to
		// launch is only logged.
		libraryLink.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent me)
			{
				if (!SwingUtilities.isRightMouseButton(me))
				{
					try
					{
						UITools.openUrl(URL);
					} catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
			}

			public void mouseEntered(MouseEvent me)
			{
				libraryLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent me)
			{
				libraryLink.setCursor(Cursor.getDefaultCursor());
			}
		});

		libraryLinkPanel.add(libraryLinkText);
		libraryLinkPanel.add(libraryLink);
		
		UsageTrackingTools.register(m_ButtonAdd, "ResImg.L_ADD_TO_PLAN", "ImplantLibraryDlg");
		// The dialog's OK button is reused as Replace and Cancel as Close; Replace starts disabled
		// until adjustMainButtonState finds a replaceable plan element.
		m_ButtonOK.setText(ResImg.L_REPLACE);
		m_ButtonOK.setEnabled(false);
		UsageTrackingTools.register(m_ButtonOK, "ResImg.L_REPLACE", "ImplantLibraryDlg");
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		
		UsageTrackingTools.register(m_ButtonCancel, "ResImg.L_CLOSE", "ImplantLibraryDlg");
		// The first pack lays everything out, then the size is fixed at 1200 by 800 and packed
		// again with that preferred size.
		pack();
		Dimension d = new Dimension(1200,800);
		setPreferredSize(d);
		setSize(d);
		setResizable(true);
		
		pack();
		m_OutermostPanel.setBackground(LAFConstants.GREY6);
		m_OutermostPanel.setOpaque(true);
		
		// Bounds of the first tab's content are only valid after pack; their height gives the
		// renderer its fixed 70-pixel-wide size.
		Rectangle tabBounds = m_TabbedPanel.getComponentAt(0).getBounds();
		
		m_Renderer.setSize(new Dimension(70, tabBounds.height));
		m_Renderer.setPreferredSize(new Dimension(70, tabBounds.height));
		m_Renderer.setMinimumSize(new Dimension(70, tabBounds.height));
		m_Renderer.setVisible(true);
    }
    
	/**
	 * Sizes every column to the widest of its bold header text, its cell texts and an even share
	 * of minTableWidth, each text padded by 5 pixels, and returns the summed width. Example: 494
	 * pixels over 7 columns gives each column at least 70; a header measuring 80 makes it 85.
	 * subScrollWidth first takes 15 pixels off the minimum; with no table or no columns that
	 * reduced minimum is returned. Text is measured with the dialog owner's graphics, so
	 * m_DialogOwner must be non-null.
	 */
	private int resizeColumns(int minTableWidth, JTable table, boolean subScrollWidth)
	{
		if (subScrollWidth)
		{
			minTableWidth -= 15;
		}
		
		if (table == null || table.getColumnCount() == 0)
		{
			return minTableWidth;
		}
		
		DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
		int totalWidth = 0;
		int columnCnt = table.getColumnCount() > 0 ? table.getColumnCount() : 1;
		int rowCnt = table.getRowCount();
		
		int minWidth = minTableWidth / columnCnt;
		
		FontMetrics fontMetrics = m_DialogOwner.getGraphics().getFontMetrics(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));

		for (int i = 0; i < columnCnt; i++)
		{
			TableColumn col = colModel.getColumn(i);
			int width = fontMetrics.stringWidth(col.getHeaderValue().toString());
			width += 5;
			width = Math.max(width, minWidth);

			for (int r = 0; r < rowCnt; r++)
			{
				Object value = table.getValueAt(r, i);
				
				// Colour cells are drawn rather than printed and null cells have no text, so
				// neither widens the column.
				if (value instanceof Color || value == null)
				{
					continue;
				}
				
				int columnWidth = fontMetrics.stringWidth(value.toString());
				columnWidth += 5;
				width = Math.max(width, columnWidth);
			}
			totalWidth += width;
			col.setPreferredWidth(width);
			col.setWidth(width);
		}

		return totalWidth;
	}
	
	/**
	 * Builds the abutment tab: a heading row, a split pane with the manufacturer/product tree left
	 * and the abutment table right, and the button row. The tree starts empty and is filled by
	 * populateAbutmentTree once a library event arrives.
	 */
	private JPanel createAbutmentLibPanel()
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.add(Box.createRigidArea(new Dimension(10, 40)));
		JLabel manuLabel = new JLabel(ResImg.L_MANUFACTURER + " - " + ResImg.L_PRODUCT);
		Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
		manuLabel.setFont(font);
		manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel impLabel =new JLabel(ResImg.L_ABUTMENT);
		impLabel.setFont(font);
		impLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		labelPanel.add(manuLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(180, 0)));
		labelPanel.add(impLabel);
		basePanel.add(labelPanel);
		
		//create manufacturer/product list
		m_DynamicTreeAbut = new DynamicTree();
	    m_DynamicTreeAbut.tree.expandRow(0);
	    m_DynamicTreeAbut.tree.setRootVisible(false);
		// A leaf is a product line and loads the table from the key parent|leaf, e.g. manufacturer
		// M and line L give "M|L"; any other node is a manufacturer, which empties the table and
		// is remembered for Add all. No selection clears the manufacturer and disables Delete.
		m_TreeListenerAbut = new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeAbut.tree.getLastSelectedPathComponent();
				
				if (node == null)
				{
					m_CurrentManufacturerAbut = null;
					m_ButtonDeleteAbut.setEnabled(false);
					return;
				}
				m_ButtonDeleteAbut.setEnabled(true);
				if (node.isLeaf())
				{
					RxLogWriter.LOG.debug("value changed: " + node.toString() + " " + node.getParent().toString());
					setAbutmentTableValues(node.getParent().toString() + "|" + node.toString());
					m_ButtonAddAllLAbut.setEnabled(true);
				} else
				{
					setAbutmentTableValues(null);
					m_CurrentManufacturerAbut = node.toString();
					RxLogWriter.LOG.debug(m_CurrentManufacturerAbut);
					m_ButtonAddAllLAbut.setEnabled(true);
				}
			}
		};
		m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
		JScrollPane treeScrollPane = new JScrollPane(m_DynamicTreeAbut);
		
		//create abutment specification table
		m_AbutmentTable = new JTable();
		m_AbutmentTableModel = new ImplantTableModel(4);
		m_AbutmentTable.setModel(m_AbutmentTableModel);
		// Users can re-sort the rows, so the selection handler below finds the abutment by its
		// model name in column 0 instead of by row position.
		m_AbutmentTable.setAutoCreateRowSorter(true);
		m_AbutmentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_AbutmentTable.setColumnSelectionAllowed(false);
		m_AbutmentTable.getTableHeader().setReorderingAllowed(false);
		m_AbutmentTable.setRowSelectionAllowed(true);
		m_AbutmentTable.setAutoCreateColumnsFromModel(true);
		m_AbutmentTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		m_AbutmentTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		ListSelectionModel rowSM = m_AbutmentTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Only the final selection event is handled, so intermediate events during a drag
				// do not reload the preview.
				if (e.getValueIsAdjusting())
				{
					return;
				}
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty())
				{
					m_ButtonPropertiesAbut.setEnabled(true);
					m_ButtonAdd.setEnabled(true);
					int selectedRow = lsm.getAnchorSelectionIndex();
					String model = (String) m_AbutmentTable.getValueAt(selectedRow, 0);
					m_CurrentAbutmentLib = null;
					for (CAbutmentLib abutLib : m_CurrentAbutmentTable)
					{
						if (abutLib.getModel().equals(model))
						{
							m_CurrentAbutmentLib = abutLib;
							break;
						}
					}
					if (m_RenderingEnabled)
					{
						if (m_CurrentAbutmentLib == null)
						{
							m_Renderer.clear();
						} else
						{
							// The preview is shifted down by a quarter of the abutment length,
							// truncated to int: length 10 gives -2.5, stored as -2.
							int halfLen = (int) ((-1.)*m_CurrentAbutmentLib.getAbutmentLength() / 4.);
							Vector3d translation = new Vector3d(0, halfLen, 0);
							m_Renderer.updateImplant("geometries/implants/", m_CurrentAbutmentLib.getSourceFile(),
									m_CurrentAbutmentLib.getColor(), translation);
						}
					}
				} else
				{
					m_ButtonPropertiesAbut.setEnabled(false);
					m_CurrentAbutmentLib = null;
					if (m_RenderingEnabled)
					{
						m_Renderer.clear();
					}
				}
				adjustMainButtonState();
			}
		});
		JScrollPane tableScrollPane = new JScrollPane(m_AbutmentTable);
		
		//Add the scroll panes to a split pane.
		treeScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		// The split pane UI's static m_Black flag is switched on only while this split pane is
		// built and configured and is then restored, so later split panes get the previous
		// setting.
		boolean oldsetting = RomexisSplitPaneUI.m_Black;
		RomexisSplitPaneUI.m_Black = true;
		
		JSplitPane innerSplitPane
			= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, tableScrollPane);
		innerSplitPane.setOneTouchExpandable(false);
		innerSplitPane.setEnabled(true);
		innerSplitPane.setDividerLocation(320);
		innerSplitPane.setPreferredSize(new Dimension(750 + m_WidthExtension, 550));
		innerSplitPane.setSize(new Dimension(750 + m_WidthExtension, 550));
		// A resize weight of 0.8 gives the tree side 80 percent of any extra width when the dialog
		// grows.
		innerSplitPane.setResizeWeight(0.8d);
		
		basePanel.add(innerSplitPane);
		
		RomexisSplitPaneUI.m_Black = oldsetting;
		
		//add buttons
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The buttons must exist before the loop below reads m_LibraryButtonsAbut.
		createAbutmentLibraryButtons();
		buttonPanel.add(Box.createRigidArea(new Dimension(220, 60)));
		for (AbstractButton button : m_LibraryButtonsAbut)
		{
			if (button == null)
			{
				buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
			} else
			{
				buttonPanel.add(button);
			}
		}
		basePanel.add(buttonPanel);
		
		//resize columns
		resizeColumns(494 + m_WidthExtension, m_AbutmentTable, false);

		return basePanel;
	}

	/**
	 * The crown tab's content comes from ImplantCrownPanel, centred under an 80-pixel filler;
	 * m_ImplantCrownPanel is only created here, so it exists only outside viewer mode.
	 */
	private JPanel createCrownPanel()
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setPreferredSize(new Dimension(700,350));
		m_ImplantCrownPanel = new ImplantCrownPanel(this);
		
	    JPanel crownPanel = m_ImplantCrownPanel.createPanel();
	    crownPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    basePanel.add(PanelFactory.createFillerY(80));
	    basePanel.add(crownPanel);
	    
	    return basePanel;
	}

	/**
	 * Returns the whole content pane, which the standalone harness places in its own frame.
	 */
	public Container getSplitPane()
	{
		return getContentPane();
	}

	/**
	 * Fills m_LibraryButtonsAbut in display order: Properties, Delete, a gap, and Add all only
	 * when the implants tab is in testing mode. Add all is created regardless, because the tree
	 * listener enables it.
	 */
	private void createAbutmentLibraryButtons()
	{
		Action action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAbutmentProperties();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.L_ABUTMENT_PROPERTIES);
		m_ButtonPropertiesAbut = new JToggleButton(action);
		m_ButtonPropertiesAbut.setText(ResImg.L_PROPERTIES);
		m_ButtonPropertiesAbut.setEnabled(false);
		UsageTrackingTools.register(m_ButtonPropertiesAbut, "ResImg.L_PROPERTIES", "ImplantLibraryDlg");
		// The properties dialog is bound to the Properties toggle button.
		m_AbutmentPropDlg = new ImplantLibElementDlg(m_ImplantsPanel, m_DialogOwner, m_ButtonPropertiesAbut, 5);
		m_LibraryButtonsAbut.add(m_ButtonPropertiesAbut);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDeleteAbut();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_DELETE_IMPLANT_FROM_LIB);
		m_ButtonDeleteAbut = new JButton(action);
		m_ButtonDeleteAbut.setText(ResImg.L_DELETE);
		m_ButtonDeleteAbut.setEnabled(false);
		m_LibraryButtonsAbut.add(m_ButtonDeleteAbut);
		UsageTrackingTools.register(m_ButtonDeleteAbut, "ResImg.L_DELETE", "ImplantLibraryDlg");
		
		//separator
		m_LibraryButtonsAbut.add(null);
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onAddAllAbutments();
			}
		};
		
		action.putValue(Action.SHORT_DESCRIPTION, "Adds all of selected product group.");
		m_ButtonAddAllLAbut = new JButton(action);
		m_ButtonAddAllLAbut.setText("Add all");
		m_ButtonAddAllLAbut.setEnabled(false);
		if (m_ImplantsPanel.isInTestingMode())
		{
			m_LibraryButtonsAbut.add(m_ButtonAddAllLAbut);
		}
		UsageTrackingTools.register(m_ButtonAddAllLAbut, "Add all", "ImplantLibraryDlg");
	}

	/**
	 * A null crown means its files could not be found; that case only shows an error box and
	 * leaves the button states as they are.
	 */
	public void setSelectedCrown(CImplantLib crown)
	{
		m_SelectedCrown = crown;
		if (m_SelectedCrown == null)
		{
			JOptionPane.showMessageDialog(null, ResBase.L_CROWN_FILES_MISSING, ResBase.L_FAILURE, JOptionPane.ERROR_MESSAGE);
		} else
		{
			adjustMainButtonState();
		}
	}
	
	/**
	 * Reselects the plan's current abutment: selects its manufacturer/product node, then, if
	 * m_CurrentAbutmentTable holds rows, finds the one whose external id equals the abutment's
	 * library id, selects it and previews it. Nothing happens without a current abutment or a
	 * manufacturer.
	 */
	private void openCurrentAbutmentLib()
	{
		if (m_CurrentAbutment == null || m_CurrentAbutment.getManufacturer() == null)
		{
			return;
		}
		String imanu = m_CurrentAbutment.getManufacturer();
		openAbutmentTab();
		String iprodLn = m_CurrentAbutment.getProductLine();

		if (imanu != null && iprodLn != null)
		{
			DefaultMutableTreeNode node = m_DynamicTreeAbut.locateNode(imanu, iprodLn);
			m_DynamicTreeAbut.setNodeSelected(node);
		}

		int libId = m_CurrentAbutment.getAbutmentLibID();

		if (m_CurrentAbutmentTable != null)
		{
			for (int i = 0; i < m_CurrentAbutmentTable.size(); i++)
			{
				int id = m_CurrentAbutmentTable.get(i).getExternalId();
				if (id == libId)
				{
					ListSelectionModel rowSM = m_AbutmentTable.getSelectionModel();
					rowSM.setSelectionInterval(i, i);
					m_CurrentAbutmentLib = m_CurrentAbutmentTable.get(i);
					if (m_RenderingEnabled && m_CurrentAbutmentLib != null)
					{
						// Here the preview is shifted by half the length, e.g. length 9 gives
						// -4.5, truncated to -4.
						int halfLen = (int) ((-1.)*m_CurrentAbutmentLib.getAbutmentLength() / 2.);
						Vector3d translation = new Vector3d(0, halfLen, 0);
						m_Renderer.updateImplant("geometries/implants/", m_CurrentAbutmentLib.getSourceFile(), 
								m_CurrentAbutmentLib.getColor(), translation);
					}
					return;
				}
			}
		}
	}
	
	private void onAbutmentProperties()
	{
		m_AbutmentPropDlg.setAbutmentValues(m_CurrentAbutmentLib);
		m_AbutmentPropDlg.setVisible(true);
	}
	
	/**
	 * Dispatches Add by the selected tab and always closes the dialog afterwards, whether or not
	 * anything was handed to the controller. The tooth mask is read from the implants tab and
	 * passed only for crowns and implants; pins and search results get 0.
	 */
	private void onAddImplant()
	{
		int toothNumber = m_ImplantsPanel.getToothRangePanel().getToothMask();
		RxLogWriter.LOG.debug("DEBUG: Tooth (mask) number is " + toothNumber);
		
		int selectedTab = m_TabbedPanel.getSelectedIndex();
		
		if (selectedTab == m_CrownTabIndex)
		{
			if (m_SelectedCrown != null)
			{
				m_Controller.setImplantAdding(m_SelectedCrown, null, toothNumber);
			}
		} else if (selectedTab == m_AbutmentTabIndex)
		{
			// With no abutment already in the plan a new one is added; otherwise the existing one
			// is matched to the chosen library entry.
			if (m_CurrentAbutment == null)
			{
				m_Controller.addAbutment(m_CurrentAbutmentLib);
			} else
			{
				if (m_CurrentAbutmentLib != null)
				{
					m_Controller.matchCurrentAbutment(m_CurrentAbutmentLib);
				}
			}
		} else if (selectedTab == m_ImplantTabIndex)
		{
			RxLogWriter.LOG.debug("DEBUG: passing on (1) toothNumber " + toothNumber);
			m_Controller.setImplantAdding(m_ImplantsPanel.getCurrentImplantLib(), 
					m_ImplantsPanel.getCurrentSleeveLib(), toothNumber);
		} else if (selectedTab == m_FixationPinsTabIndex)
		{
			m_Controller.setImplantAdding(m_FixationPinsPanel.getCurrentImplantLib(),
					m_FixationPinsPanel.getCurrentSleeveLib(), 0);
		} else if (selectedTab == m_SearchTabIndex)
		{
			// A search result is handed over through the implants tab, because the search
			// selection stores it there; no sleeve is passed.
			m_Controller.setImplantAdding(m_ImplantsPanel.getCurrentImplantLib(),
					null, 0);
		}
		
		close();
	}

	/**
	 * With a product line open its table rows are handed over; with only a manufacturer selected
	 * every map entry whose key starts with that name is collected, e.g. "M" gathers "M|L1" and
	 * "M|L2". The dialog closes in both cases.
	 */
	private void onAddAllAbutments()
	{
		if (m_CurrentAbutmentTable == null)
		{
			if (m_CurrentManufacturerAbut != null)
			{
				Vector<CAbutmentLib> manusImplants = new Vector<CAbutmentLib>();
				for (String manuProduct : m_TableValuesAbut.keySet())
				{
					if (manuProduct.startsWith(m_CurrentManufacturerAbut))
					{
						manusImplants.addAll(m_TableValuesAbut.get(manuProduct));
					}
				}
				m_Controller.addAllAbutments(manusImplants);
			}
		} else
		{
			m_Controller.addAllAbutments(m_CurrentAbutmentTable);
		}
		close();
	}
	
	/**
	 * Without selected rows the selected tree node is deleted after confirmation: a direct child
	 * of the root is a manufacturer and is deleted with a null product line, a deeper node is one
	 * product line. With rows selected, each row's model name is looked up in the open product
	 * line's entries and deleted, a failure on one row being logged before the next; afterwards
	 * the node is located again, reselected and the table reloaded.
	 */
	private void onDeleteAbut()
	{
		int[] selection = m_AbutmentTable.getSelectedRows();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTreeAbut.tree.getLastSelectedPathComponent();
		if (selection.length == 0)
		{
			if (node == null)
			{
				return;
			}
			int n = JOptionPane.showConfirmDialog(null, ResImg.MSG_DELETE_FOLDER + " " + node.toString() 
					+ " " + ResImg.MSG_AND_ALL_ITS_CONTENTS, ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION)
			{
				MutableTreeNode parent = (MutableTreeNode) node.getParent();
				if (parent != null)
				{
					try
					{
						if (parent.equals(m_DynamicTreeAbut.rootNode))
						{
							m_Controller.deleteLibraryAbutments(node.toString(), null);
						} else
						{
							m_Controller.deleteLibraryAbutments(parent.toString(), node.toString());
						}
					} catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
					setAbutmentTableValues(null);
				}
			}
		} else
		{
			int n = JOptionPane.showConfirmDialog(null, ResImg.MSG_DELETE_ABUTMENT_FROM_LIB, ResImg.MSG_CONFIRM_DELETE,
					JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION)
			{
					// Rows exist only while a product-line leaf is selected, so the node and its
					// parent form the map key.
					Vector<CAbutmentLib> v = m_TableValuesAbut.get(node.getParent().toString() + "|" + node.toString());
					for (int i = 0; i < selection.length; i++)
					{
						String model = (String) m_AbutmentTable.getValueAt(selection[i], 0);
						try
						{
							for (CAbutmentLib abut : v)
							{
								if (abut.getModel().equals(model))
								{
									m_Controller.deleteLibraryAbutment(abut);
									break;
								}
							}
						} catch (Exception e)
						{
							RxLogWriter.LOG.catching(e);
						}
					}
					RxLogWriter.LOG.debug("node " + node.getParent());
					// The node is found again by manufacturer and product names rather than by
					// reusing the old node object.
					node = m_DynamicTreeAbut.locateNode(node.getParent().toString(), node.toString());
					
					m_DynamicTreeAbut.setNodeSelected(node);
					setAbutmentTableValues(node.getParent().toString() + "|" + node.toString());
			}
		}
	}

	/**
	 * Filters one product line's implants by length and display diameter; -1 disables a bound and
	 * the limits are inclusive, so with min length 8 and max 10, length 10 passes and 11.5 fails.
	 * Each hit becomes a six-value row of model, catalog diameter, catalog length, colour, product
	 * line and manufacturer, and is appended to m_CurrentSearchTable in the same order, which
	 * onSearch must reset first. Negative catalog values are shown as N/A.
	 */
	private Vector<Object[]> search(String manufacturer, String productLn, 
			double minLen, double maxLen, double minDiam, double maxDiam)
	{
		Vector<Object[]> tableValues = new Vector<Object[]>();
		Vector<CImplantLib> v = (Vector<CImplantLib>) m_ImplantsPanel.getTableValuesImp()
				.get(manufacturer + "|" + productLn);
		boolean pass = true;
		for (int i = 0; i < v.size(); i++)
		{
			CImplantLib implant = v.get(i);
			double len = implant.getLength();
			double diam = implant.getDisplayDiameter();
			if (minLen != -1 && len < minLen)
			{
				pass = false;
			}
			if (maxLen != -1 && len > maxLen)
			{
				pass = false;
			}
			if (minDiam != -1 && diam < minDiam)
			{
				pass = false;
			}
			if (maxDiam != -1 && diam > maxDiam)
			{
				pass = false;
			}
			
			if (pass)
			{
				Object[] value 
					= { implant.getModel(), 
					implant.getCatalogDiameter() < 0d ? "N/A" : String.valueOf(implant.getCatalogDiameter()),
					implant.getCatalogLength() < 0d ? "N/A" : String.valueOf(implant.getCatalogLength()), 
					implant.getColor(),
					implant.getProductLine(),
					implant.getManufacturer() };
				tableValues.add(value);
				m_CurrentSearchTable.add(implant);
			}
			// pass is reset so each implant is judged on its own.
			pass = true;
		}
		
		return tableValues;
	}
	
	/**
	 * Saves the edited abutment through the controller; a failure is only logged, and the tree
	 * selection and table are refreshed for its manufacturer and product line in either case.
	 */
	public void updateAbutment(CAbutmentLib implant)
	{
		try
		{
			m_Controller.updateLibraryAbutment(implant);
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		m_CurrentAbutmentLib = implant;
		String imanu = m_CurrentAbutmentLib.getManufacturer();
		String iprodLn = m_CurrentAbutmentLib.getProductLine();
		DefaultMutableTreeNode node = m_DynamicTreeAbut.locateNode(imanu, iprodLn);
		m_DynamicTreeAbut.setNodeSelected(node);
		setAbutmentTableValues(imanu + "|" + iprodLn);
	}

	public void openCrownTab()
	{
		m_TabbedPanel.setSelectedIndex(m_CrownTabIndex);
	}

	public void openFixPinTab()
	{
		m_TabbedPanel.setSelectedIndex(m_FixationPinsTabIndex);
	}

	public void openLibraryTab(boolean isImplants)
	{
		m_TabbedPanel.setSelectedIndex(isImplants ? m_ImplantTabIndex : m_FixationPinsTabIndex);
	}

	public void openAbutmentTab()
	{
		m_TabbedPanel.setSelectedIndex(m_AbutmentTabIndex);
	}

	public void modelChangePerformed(ModelChangeEvent event)
	{
		int id = event.getID();
		
		// 6: the implant library has been populated
		if (id == 6)
		{
			ImplantLibrary lib = (ImplantLibrary) event.getSource();
			populateAbutmentLibrary(lib);
		}
	}
	
	/**
	 * Ignored when abutments are disabled; otherwise the maps returned by the library replace the
	 * current ones and the tree is rebuilt from them.
	 */
	private void populateAbutmentLibrary(ImplantLibrary lib)
	{
		if (lib == null)
		{
			return;
		}
		if (m_AbutmentsEnabled)
		{
			m_ProdLnByManufacAbut = lib.getAbutmentProdLinesByManufacturer();
			m_TableValuesAbut = lib.getAbutments();
			populateAbutmentTree();
		}
	}
	
	public void setCurrentAbutment(Abutment a)
	{
		m_CurrentAbutment = a;
	}

	/**
	 * The selection listener is detached while the tree is cleared and rebuilt, so clearing does
	 * not run the table and button logic, and reattached at the end. Product lines are added in
	 * the order of their vectors.
	 */
	public void populateAbutmentTree()
	{
		m_DynamicTreeAbut.tree.removeTreeSelectionListener(m_TreeListenerAbut);
		m_DynamicTreeAbut.clear();
		m_DynamicTreeAbut.tree.expandRow(0);
	    m_DynamicTreeAbut.tree.setRootVisible(false);
		DefaultMutableTreeNode node;
		Vector<String> orderedManus = new Vector<String>();
		for (Enumeration<String> e = m_ProdLnByManufacAbut.keys(); e.hasMoreElements();)
		{
			String manu = e.nextElement();
			// Manufacturers are insertion-sorted: each goes before the first entry that compares
			// greater, so keys B, A, C give [B], then [A, B], then [A, B, C]; a name equal to an
			// existing one goes after it.
			if (orderedManus.isEmpty())
			{
				orderedManus.add(manu);
				continue;
			}
			int index = 0;
			for (String m : orderedManus)
			{
				if (m.compareTo(manu) > 0)
				{
					break;
				}
				index++;
			}
			orderedManus.add(index, manu);
		}
		
		for (String omanu : orderedManus)
		{
			node = m_DynamicTreeAbut.addObject(omanu);
			Vector<String> prodLns = m_ProdLnByManufacAbut.get(omanu);
			for (int i = 0; i < prodLns.size(); i++)
			{
				String prodLn = prodLns.get(i);
				m_DynamicTreeAbut.addObject(node, prodLn);
			}
		}
		
		m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
	}
	
	/**
	 * null empties the table and forgets the current rows. Otherwise the key's entries are sorted
	 * in place by platform diameter, then abutment length, ascending: (4.1, 8), (3.5, 10), (4.1,
	 * 6) become (3.5, 10), (4.1, 6), (4.1, 8). An unknown key empties the table and leaves
	 * m_CurrentAbutmentTable null; exceptions are logged.
	 */
	public void setAbutmentTableValues(String manuproduct)
	{
		if (manuproduct == null)
		{
			m_AbutmentTableModel.setData(null);
			m_CurrentAbutmentTable = null;
			return;
		}
		try
		{
			m_CurrentAbutmentTable = m_TableValuesAbut.get(manuproduct);
			if (m_CurrentAbutmentTable != null)
			{
				Collections.sort(m_CurrentAbutmentTable, new Comparator<CAbutmentLib>()
				{
					public int compare(CAbutmentLib o1, CAbutmentLib o2)
					{
						double d1 = o1.getPlatformDiameter();
						double d2 = o2.getPlatformDiameter();
						
						if (d1 == d2)
						{
							double l1 = o1.getAbutmentLength();
							double l2 = o2.getAbutmentLength();
							if (l1 < l2)
							{
								return -1;
							} else if (l1 > l2)
							{
								return 1;
							} else
							{
								return 0;
							}
						} else
						{
							if (d1 < d2)
							{
								return -1;
							} else
							{
								return 1;
							}
						}
					}
				});
				// Column 0 holds the model name, which the selection and delete handlers look rows
				// up by; the other columns are colour, platform diameter, collar length, extension
				// height, extension angle and connection.
				Object[][] tableData = new Object[m_CurrentAbutmentTable.size()][7];
	
				for (int i = 0; i < m_CurrentAbutmentTable.size(); i++)
				{
					CAbutmentLib abutment = m_CurrentAbutmentTable.get(i);
					tableData[i][0] = abutment.getModel();
					tableData[i][1] = abutment.getColor();
					tableData[i][2] = new Double(abutment.getPlatformDiameter());
					tableData[i][3] = new Double(abutment.getCollarLength());
					tableData[i][4] = new Double(abutment.getExtensionHeight());
					tableData[i][5] = new Double(abutment.getExtensionAngle());
					tableData[i][6] = abutment.getConnection();
				}
				m_AbutmentTableModel.setData(tableData);
			} else
			{
				m_AbutmentTableModel.setData(null);
			}
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Replace: on every tab except fixation pins it acts on the implants tab's current plan
	 * implant and, when a crown is chosen, also matches that crown with the current tooth mask;
	 * the dialog closes in every case.
	 */
	@Override
	protected void onOK()
	{
		int index = m_TabbedPanel.getSelectedIndex();
		
		if (index != m_FixationPinsTabIndex)
		{
			if (m_ImplantsPanel.getCurrentImplant() != null)
			{
				m_ImplantsPanel.onOK();
				if (m_SelectedCrown != null)
				{
					m_Controller.matchCurrentImplant(m_SelectedCrown, null, m_ImplantsPanel.getToothRangePanel().getToothMask());
				}
			}
		} else
		{
			if (m_FixationPinsPanel.getCurrentImplant() != null)
			{
				m_FixationPinsPanel.onOK();
			}
		}

		close();
	}
	
	@Override
    protected int getHelpCode() { return 571; }

	@Override
	protected void onCancel()
	{
		close();
	}
	
	public void close()
	{
		dispose();
	}

	/**
	 * Shared teardown for OK, Cancel, Add and close: releases the opening toggle, clears the
	 * preview only if it was initialised, lets the controller store library changes, resets all
	 * inputs, then disposes the window. clearValues relies on the widgets built in createGUI.
	 */
	public void dispose()
	{
		if (m_Source != null)
		{
			m_Source.setSelected(false);
		}
		if (m_Renderer != null && m_RenderingEnabled && m_RenderInitdone)
		{
			m_Renderer.clear();
		} 
		if (m_Controller != null)
		{
			m_Controller.storeImplantLibraryChanges();
		}
		clearValues();
		super.dispose();
	}
	
	public void setSource(JToggleButton button)
	{
		m_Source = button;
	}

	/**
	 * Before showing, a dialog left on the crown tab stays there; otherwise the tooth mask is
	 * reset to 0 and the tab follows the plan's current implant: generic crowns open the crown
	 * tab, fixation pins the pin tab, and other implants reopen their library entry on the
	 * implants tab.
	 */
	public void setVisible(boolean flag)
	{
		// the dialog is always shown, whatever flag is passed
		flag = true;
		if (flag)
		{	
			if (m_TabbedPanel.getSelectedIndex() == m_CrownTabIndex)
			{
				openCrownTab();
			} else
			{
				m_ImplantsPanel.getToothRangePanel().setToothMask(0);
				if (m_ImplantsPanel.getCurrentImplant() != null)
				{
					if (m_ImplantsPanel.getCurrentImplant().isGenericCrown())
					{
						openCrownTab();
					} else if (m_ImplantsPanel.getCurrentImplant().isFixationPin())
					{
						openFixPinTab();
					} else
					{
						if (m_ImplantsPanel.getCurrentImplant() != null)
						{
							Implant implant = m_ImplantsPanel.getCurrentImplant().getImplant();
							m_ImplantsPanel.openCurrentImplantLib(implant.getManufacturer(), 
									implant.getProductLine(), implant.getImplantLibID(), implant.getToothNumber());
						}
					}
				}
			}
			adjustMainButtonState();
		} 
		
		super.setVisible(flag, false);
	}
	
	/**
	 * Both buttons start disabled and are re-enabled per tab. On the implant, search and pin tabs,
	 * Add needs a library entry from the matching panel, and Replace also needs a plan element
	 * that is neither an IO scan nor a generic crown. The abutment tab hides Replace and relabels
	 * Add as Attach, enabled only with a chosen abutment and such a plan implant. On the crown tab
	 * Add needs a chosen crown, and Replace needs the plan element to be a generic crown.
	 */
	public void adjustMainButtonState()
	{
		int index = m_TabbedPanel.getSelectedIndex();
		
		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
		
		// The search tab shares this branch because its selection is stored as the implants tab's
		// current library entry.
		if (index == m_ImplantTabIndex || index == m_SearchTabIndex)
		{
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_ImplantsPanel.getCurrentImplantLib() != null)
			{
				m_ButtonAdd.setEnabled(true);
				if (m_ImplantsPanel.getCurrentImplant() != null 
						&& !m_ImplantsPanel.getCurrentImplant().isIOScan()
						&& !m_ImplantsPanel.getCurrentImplant().isGenericCrown())
				{
					m_ButtonOK.setEnabled(true);
				}
			}
		} else if (index == m_FixationPinsTabIndex)
		{
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_FixationPinsPanel.getCurrentImplantLib() != null)
			{
				m_ButtonAdd.setEnabled(true);
				if (m_FixationPinsPanel.getCurrentImplant() != null 
						&& !m_FixationPinsPanel.getCurrentImplant().isIOScan()
						&& !m_FixationPinsPanel.getCurrentImplant().isGenericCrown())
				{
					m_ButtonOK.setEnabled(true);
				}
			}
		} else if (index == m_AbutmentTabIndex)
		{
			m_ButtonOK.setVisible(false);
			m_ButtonAdd.setText(ResImg.L_ATTACH);
			if (m_CurrentAbutmentLib != null && m_ImplantsPanel.getCurrentImplant() != null &&
					!m_ImplantsPanel.getCurrentImplant().isIOScan()
					&& !m_ImplantsPanel.getCurrentImplant().isGenericCrown())
			{
				m_ButtonAdd.setEnabled(true);
			}
		} else if (index == m_CrownTabIndex)
		{
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_SelectedCrown != null)
			{
				m_ButtonAdd.setEnabled(true);
				if (m_ImplantsPanel.getCurrentImplant() != null && m_ImplantsPanel.getCurrentImplant().isGenericCrown())
				{
					m_ButtonOK.setEnabled(true);
				}
			}
		}
	}
	

	/**
	 * Search tab: criteria on the left, results on the right in a split pane that cannot be
	 * dragged, with its divider at 200, and buttons below. Selecting a result makes it the
	 * implants tab's current library entry, so Add and Set default act on it.
	 */
	private JPanel createLibrarySearchPanel()
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.add(Box.createRigidArea(new Dimension(10, 40)));
		JLabel manuLabel = new JLabel(ResImg.L_SEARCH_OPTIONS);
		Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
		manuLabel.setFont(font);
		manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel impLabel =new JLabel(ResImg.L_SEARCH_RESULT);
		impLabel.setFont(font);
		impLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		labelPanel.add(manuLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(120, 0)));
		labelPanel.add(impLabel);		
		basePanel.add(labelPanel);
		
		
		JPanel optionPanel = createSearchLeftPanel();
		
		//create implant specification table
		m_SearchTable = new JTable();
		m_SearchTableModel = new ImplantTableModel(2);
		m_SearchTable.setModel(m_SearchTableModel);
		
		m_SearchTable.setPreferredScrollableViewportSize(new Dimension(500, 150));
		m_SearchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_SearchTable.setColumnSelectionAllowed(false);
		m_SearchTable.getTableHeader().setReorderingAllowed(false);
		m_SearchTable.setRowSelectionAllowed(true);
		m_SearchTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		ListSelectionModel rowSM = m_SearchTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}
				
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				
				if (!lsm.isSelectionEmpty())
				{
					m_ButtonAdd.setEnabled(true);
					int selectedRow = lsm.getMinSelectionIndex();
					m_ImplantsPanel.setCurrentImplantLib(m_CurrentSearchTable.get(selectedRow));

					// Set default is offered only for entries with a positive external id.
					if (m_ImplantsPanel.getCurrentImplantLib() != null && m_ImplantsPanel.getCurrentImplantLib().getExternalId() > 0)
					{
						m_ButtonAsDefaultS.setEnabled(true); 
					} else
					{
						m_ButtonAsDefaultS.setEnabled(false);
					}
					
					CImplantLib implLib = m_ImplantsPanel.getCurrentImplantLib();
					if (implLib != null)
					{
						CImplant impl = new CImplant(implLib);
						RxLogWriter.LOG.debug("Rendering Implant: type:" + impl.getImplantType()
								+ " manufacturer: " + implLib.getManufacturer() + " model: " + implLib.getModel() + 
								" file:  " + implLib.getSourceFile());
						if (impl.isGenericCrown())
						{
							m_Renderer.clear();
						} else
						{
							// Search results are previewed shifted down by half their length, e.g.
							// length 11 gives -5.5, truncated to -5; generic crowns are not
							// previewed.
							int halfLen = (int) ((-1.)*implLib.getLength() / 2.);
							Vector3d translation = new Vector3d(0, halfLen, 0);
							m_Renderer.updateImplant("geometries/implants/", implLib.getSourceFile(), 
								implLib.getColor(), translation);
						}
					} else
					{
						m_Renderer.clear();
					}
				} else
				{
					m_ButtonAsDefaultS.setEnabled(false);
					m_ImplantsPanel.clearCurrentImplantLib();
				}
				adjustMainButtonState();
			}
		});
		JScrollPane tableScrollPane = new JScrollPane(m_SearchTable);
		//Add the scroll panes to a split pane.
		boolean oldsetting = RomexisSplitPaneUI.m_Black;
		RomexisSplitPaneUI.m_Black = true;
		JSplitPane baseSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, optionPanel, tableScrollPane);
		RomexisSplitPaneUI.m_Black = oldsetting;
		baseSplitPane.setOneTouchExpandable(false);
		baseSplitPane.setEnabled(false);
		baseSplitPane.setDividerLocation(200);
		basePanel.add(baseSplitPane);
		
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		createLibSearchButtons();
		
		
		buttonPanel.add(Box.createRigidArea(new Dimension(450 ,60)));
		for (AbstractButton button : m_SearchButtons)
		{
			buttonPanel.add(button);
		}
		basePanel.add(buttonPanel);
		return basePanel;
	}
	
	/**
	 * Builds the criteria column: manufacturer and product combos that both start with Any at
	 * index 0, min/max length and diameter fields, and Search/Clear buttons, each group pinned to
	 * 200 by 50 pixels. The manufacturer listener is created here but attached only by
	 * updateManufacturerCombo.
	 */
	private JPanel createSearchLeftPanel()
	{
		Dimension dim = new Dimension(200, 50);
		JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		optionPanel.add(Box.createRigidArea(new Dimension(0, 20)));
		JPanel mpanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel mlabel = new JLabel(ResImg.L_MANUFACTURER + ":");
		mpanelY.add(mlabel);
		mlabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SearchManuCombo = new JComboBox();
		m_SearchManuCombo.addItem(ResImg.L_ANY);
		m_SearchManuActionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onManuAction();
			}
		};
		mpanelY.add(m_SearchManuCombo);
		m_SearchManuCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
		optionPanel.add(mpanelY);
		optionPanel.add(PanelFactory.createSeparatorY());

		JPanel ppanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel plabel = new JLabel(ResImg.L_PRODUCT + ":");
		ppanelY.add(plabel);
		plabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ProdLnCombo = new JComboBox();
		m_ProdLnCombo.addItem(ResImg.L_ANY);
		ppanelY.add(m_ProdLnCombo);
		m_ProdLnCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
		optionPanel.add(ppanelY);
		optionPanel.add(PanelFactory.createSeparatorY());
		
		JPanel lpanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel llabel = new JLabel(ResImg.L_LENGTH_MIN_MAX);
		lpanelY.add(llabel);
		JPanel lpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		lpanelY.add(lpanel);
		JPanel lenPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MinLengthField = new JTextField();
		m_MaxLengthField = new JTextField();
		JLabel slabel1 = new JLabel("-");
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(m_MinLengthField);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(slabel1);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(m_MaxLengthField);
		lenPanel.add(PanelFactory.createFillerX());
		lpanelY.add(lenPanel);
		optionPanel.add(lpanelY);
		optionPanel.add(PanelFactory.createSeparatorY());
		
		JPanel diameterPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel dlabel = new JLabel(ResImg.L_DIAM_MIN_MAX);
		diameterPanelY.add(dlabel);
		JPanel diameterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MinDiameterField = new JTextField();
		
		m_MaxDiameterField = new JTextField();
		JLabel slabel2 = new JLabel("-");
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(m_MinDiameterField);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(slabel2);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(m_MaxDiameterField);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanelY.add(diameterPanel);
		optionPanel.add(diameterPanelY);
		optionPanel.add(PanelFactory.createSeparatorY());
		
		JPanel opButtonPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel opButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton searchButton = new JButton(ResImg.L_SEARCH);
		searchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSearch();
			}
		});
		opButtonPanel.add(searchButton);
		UsageTrackingTools.register(searchButton, "ResImg.L_SEARCH", "ImplantLibraryDlg");
		JButton clearButton = new JButton(ResImg.L_CLEAR);
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clear runs the full clearValues, so it also resets the other tabs' tables and
				// selections, not only the search inputs.
				clearValues();
			}
		});
		opButtonPanel.add(clearButton);	
		
		UsageTrackingTools.register(clearButton, "ResImg.L_CLEAR", "ImplantLibraryDlg");
		opButtonPanelY.add(opButtonPanel);
		optionPanel.add(opButtonPanelY);
		optionPanel.add(Box.createRigidArea(new Dimension(0, 60)));
		optionPanel.setBorder(PanelFactory.createFillerBorder());
		optionPanel.setOpaque(true);
		
		setControlSize(mpanelY, dim);
		setControlSize(ppanelY, dim);
		setControlSize(lpanelY, dim);
		setControlSize(diameterPanelY, dim);
		setControlSize(opButtonPanelY, dim);
		return optionPanel;
	}
	
	/**
	 * Setting size, preferred and maximum size together keeps the box layout from stretching the
	 * group beyond the given dimension.
	 */
	private void setControlSize(JPanel c, Dimension dim)
	{
		c.setSize(dim);
		c.setPreferredSize(dim);
		c.setMaximumSize(dim);
	}
	
	/**
	 * Index 0 is Any, which leaves only Any in the product combo; any other manufacturer lists Any
	 * followed by its product lines from the implants tab.
	 */
	private void onManuAction()
	{
		if (m_SearchManuCombo.getSelectedIndex() != 0)
		{
			String manu = (String) m_SearchManuCombo.getSelectedItem();
			Vector prodLns = (Vector) m_ImplantsPanel.getProdLnByManufacImp().get(manu);
			m_ProdLnCombo.removeAllItems();
			m_ProdLnCombo.addItem(ResImg.L_ANY);
			for (int i = 0; i < prodLns.size(); i++)
			{
				m_ProdLnCombo.addItem(prodLns.get(i));
			}
		} else
		{
			m_ProdLnCombo.removeAllItems();
			m_ProdLnCombo.addItem(ResImg.L_ANY);
		}
	}
	
	/**
	 * Empty fields leave their bound at -1, meaning no limit, and a decimal comma is accepted by
	 * turning it into a point, so "4,5" reads as 4.5; current holds the text being parsed so the
	 * error box can show it. Any in either combo widens the search to all product lines of that
	 * manufacturer or of every manufacturer. Results replace the table, and an empty result shows
	 * an information box.
	 */
	private void onSearch()
	{
		double minLen = -1;
		double maxLen = -1;
		double minDiam = -1;
		double maxDiam = -1;
		String current = null;
		try
		{
			String minl = m_MinLengthField.getText();
			String maxl = m_MaxLengthField.getText();
			String mind = m_MinDiameterField.getText();
			String maxd = m_MaxDiameterField.getText();
		
			if (!minl.trim().equals(""))
			{
				current = minl;
				minl = minl.replaceAll(",", ".");
				minLen = Double.valueOf(minl);
			}
			if (!maxl.trim().equals(""))
			{
				current = maxl;
				maxl = maxl.replaceAll(",", ".");
				maxLen = Double.valueOf(maxl);
			}
			if (!mind.trim().equals(""))
			{
				current = mind;
				mind = mind.replaceAll(",", ".");
				minDiam = Double.valueOf(mind);
			}
			if (!maxd.trim().equals(""))
			{
				current = maxd;
				maxd = maxd.replaceAll(",", ".");
				maxDiam = Double.valueOf(maxd);
			}
		}  catch (NumberFormatException e)
		{
			JOptionPane.showMessageDialog(null, ResImg.MSG_INVALID_INPUT + ": " + current + "!", 
					ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
		}
		
		String manu = null;
		if (m_SearchManuCombo.getSelectedIndex() != 0)
		{
			manu = (String) m_SearchManuCombo.getSelectedItem();
		}
		String prodLn = null;
		if (m_ProdLnCombo.getSelectedIndex() != 0)
		{
			prodLn = (String) m_ProdLnCombo.getSelectedItem();
		}
		Vector<Object[]> tableValues = new Vector<Object[]>();
		// Must be reset before search() appends to it, so it stays aligned with the new result
		// rows.
		m_CurrentSearchTable =  new Vector<CImplantLib>();
		if (manu != null)
		{
			if (prodLn != null)
			{
				Vector<Object[]> tv = search(manu, prodLn, minLen, maxLen, minDiam, maxDiam);
				tableValues.addAll(tv);
			} else
			{
				Vector prodLns = (Vector) m_ImplantsPanel.getProdLnByManufacImp().get(manu);
				for (int i = 0; i < prodLns.size(); i++)
				{
					Vector<Object[]> tv = search(manu, (String) prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
					tableValues.addAll(tv);
				}
			}
		} else
		{
			for (Enumeration e = m_ImplantsPanel.getProdLnByManufacImp().keys(); e.hasMoreElements();)
			{
				manu = (String) e.nextElement();
				Vector prodLns = (Vector) m_ImplantsPanel.getProdLnByManufacImp().get(manu);
				for (int i = 0; i < prodLns.size(); i++)
				{
					Vector<Object[]> tv = search(manu, (String) prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
					tableValues.addAll(tv);
				}
			}
		}
		
		if (tableValues.size() == 0)
		{
			m_SearchTableModel.setData(null);
			JOptionPane.showMessageDialog(null, "", ResImg.MSG_EMPTY_SEARCH_RESULT, JOptionPane.INFORMATION_MESSAGE);
		} else
		{
			// Six columns, matching the values search() puts in each row.
			Object[][] o = new Object[tableValues.size()][6];
			
			for (int i = 0; i < tableValues.size(); i++)
			{
				o[i] = tableValues.get(i);
			}
			m_SearchTableModel.setData(o);				
		}
	}
	
	/**
	 * Routes the plan element to the tab that handles its type: pins to the pin tab, generic
	 * crowns to the crown panel by model name, everything else to the implants tab; null is
	 * ignored.
	 */
	public void setCurrentImplant(CImplant im)
	{
		if (im != null)
		{
			if (im.isFixationPin())
			{
				m_FixationPinsPanel.setCurrentImplant(im);
			} else if (im.isGenericCrown())
			{
				m_ImplantCrownPanel.setSelectedCrown(im.getImplant().getModel());
			} else
			{
				m_ImplantsPanel.setCurrentImplant(im);
			}
		}
	}

	/**
	 * Resets search criteria and results, collapses both implant trees and empties their tables,
	 * and outside viewer mode also the abutment tree and table when enabled and the crown choice;
	 * both main buttons end disabled. Runs on every tab switch, on Clear and on dispose.
	 */
	private void clearValues()
	{
		m_SearchManuCombo.setSelectedIndex(0);
		m_ProdLnCombo.setSelectedIndex(0);
		m_MinLengthField.setText("");
		m_MaxLengthField.setText("");
		m_MinDiameterField.setText("");
		m_MaxDiameterField.setText("");
		m_SearchTableModel.setData(null);
		m_ImplantsPanel.collapseDynamicTree();
		m_FixationPinsPanel.collapseDynamicTree();
		m_ImplantsPanel.setImplantTableValues(null);
		m_FixationPinsPanel.setImplantTableValues(null);
		// The abutment and crown widgets exist only outside viewer mode, so they are touched only
		// then.
		if (!m_IsViewer)
		{
			if (m_AbutmentsEnabled)
			{
				m_DynamicTreeAbut.collapseAll();
				setAbutmentTableValues(null);
			}
			m_ImplantCrownPanel.clearSelection();
			m_SelectedCrown = null;
		}
		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
		
		if (m_RenderingEnabled && m_RenderInitdone)
		{
			m_Renderer.clear();
		}
	}
	
	/**
	 * Set default acts on the implants tab's current entry, which the search selection sets; the
	 * button joins the search row only when defaults are enabled.
	 */
	private void createLibSearchButtons()
	{
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_ImplantsPanel.onDefaultSet();
			}
		};

		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
		m_ButtonAsDefaultS = new JButton(action);
		m_ButtonAsDefaultS.setText(ResImg.L_SET_DEFAULT);
		m_ButtonAsDefaultS.setEnabled(false);
		if (m_DefaultEnabled)
		{
			m_SearchButtons.add(m_ButtonAsDefaultS);
		}
		UsageTrackingTools.register(m_ButtonAsDefaultS, "ResImg.L_SET_DEFAULT", "ImplantLibraryDlg");
	}

	/**
	 * Rebuilds the manufacturer combo from the favourites map or the full map, depending on the
	 * implants tab's showFavorites, sorted with String.compareTo so uppercase names come before
	 * lowercase ones. The listener is removed during the rebuild so removing and adding items do
	 * not run onManuAction; this is the only place it is attached.
	 */
	public void updateManufacturerCombo()
	{
		m_SearchManuCombo.removeActionListener(m_SearchManuActionListener);
		m_SearchManuCombo.removeAllItems();
		m_SearchManuCombo.addItem(ResImg.L_ANY);
		Vector<String> manus = new Vector<String>();
		
		if (m_ImplantsPanel.showFavorites())
		{
			for (Enumeration e = m_ImplantsPanel.getProdLnByManufacImpFavorite().keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				manus.add(key);
			}
		} else
		{
			for (Enumeration e = m_ImplantsPanel.getProdLnByManufacImp().keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				manus.add(key);
			}
		}
		
		Collections.sort(manus, new Comparator<String>()
		{
			public int compare(String o1, String o2)
			{
				return o1.compareTo(o2);
			}
		});
		
		for (String manu : manus)
		{
			m_SearchManuCombo.addItem(manu);
		}
		
		m_SearchManuCombo.addActionListener(m_SearchManuActionListener);
	}

	/**
	 * Standalone harness with no application and no controller, rendering and abutments enabled;
	 * the dialog's content pane is shown inside a plain frame that exits on close.
	 */
	private static void createAndShowGUI()
	{
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ImplantLibraryDlg implantLib = new ImplantLibraryDlg(null, frame, null, true, true, true, false);
		frame.getContentPane().add(implantLib.getSplitPane());
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * The GUI is built on the Swing event thread through invokeLater.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				createAndShowGUI();
			}
		});
	}
}
