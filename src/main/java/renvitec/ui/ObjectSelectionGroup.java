/*
 * Shows objects as a collapsible Swing list in which elements are grouped under string keys, and
 * passes element actions on to an owner. Callers add elements with addElement and then call
 * updateElements, which rebuilds the element panel from the map of groups, works out the open and
 * closed sizes of the whole list, and applies the open size. toolDoubleClicked then switches
 * between those two stored sizes. The group itself implements IObjectSelectionGroupActions, so its
 * elements can report to it, and it forwards each action to the listener set through setListener.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public abstract class ObjectSelectionGroup implements IObjectSelectionGroupActions
{
	/**
	 * Maps each group key to its elements in the order they were added; on screen the groups
	 * follow the HashMap's iteration order, which is not defined.
	 */
	protected HashMap<String,Vector<ObjectSelectionElement>>	m_ElementGroups = new HashMap<String,Vector<ObjectSelectionElement>>();  // grouped elements
	protected ObjectSelectionElement								m_ToolElement;                                          // the element on top of the group
	/**
	 * Replaced with a new map on every updateElements call, and filled only when that call creates
	 * headers.
	 */
	protected HashMap<String,ObjectSelectionElement>			m_HeaderElements = new HashMap<String,ObjectSelectionElement>();  // header elements

	protected JPanel 	m_ElementPanel;
	protected JPanel	m_BasePanel;
	protected JPanel	m_ToolPanel;                      
	protected int		m_MaxWidth; 
	/**
	 * Both sizes stay null until updateElements has run at least once, and setFullSize,
	 * setClosedSize and toolDoubleClicked need them.
	 */
	private	Dimension 	m_OpenDimension;
	private	Dimension 	m_ClosedDimension;	
	private	Frame 		m_DialogOwner;
	
	public 	Color		m_BackGroudColor = UIManager.getColor( "Panel.background" );
	/**
	 * Only toolDoubleClicked and updateElements change this flag; an update that finds content
	 * always reopens the list.
	 */
	private boolean 	m_Closed = false;	

	public 	Color		m_SelectColor = LAFConstants.CTA_BLUE;
	public 	Color		m_HeaderBgColor = UITools.DEFAULT_BACKGROUND_COLOR;
	public	Color		m_ColumnBgColor = UIManager.getColor("Panel.background");
	public	Color		m_HeaderTextColor = Color.BLACK;
	public	Color		m_ElementTextColor = Color.BLACK;
	public	Color		m_ElementBgColor = Color.BLACK;
	
	protected	String									 					 m_UIKey;
	protected	String	 	  m_DeleteConfirmText = ResImg.L_DELETE_SELECTED + "?";
	
	private ObjectSelectionGroupNotification 				m_Listener;
	/**
	 * Receives every action this group forwards; while it is null, those actions are dropped.
	 */
	private IObjectSelectionGroupActions 	 				m_ActionListener;  // the owner of this object
	
	private String 				m_Id = "noid";							  // identifier of a single group
	
	static final boolean DEBUG = false;	 
	
	protected	boolean	m_IsDark = true;
	
	public ObjectSelectionGroup( Frame parent, int maxWidth, Color bgCol  )
	{
		this( parent, null, maxWidth, bgCol, true );
	}
	
	public ObjectSelectionGroup( Frame parent, int maxWidth, Color bgCol, boolean isDark  )
	{
		this( parent, null, maxWidth, bgCol, isDark );
	}	

	/**
	 * A null bgCol keeps the Look and Feel panel background. In light mode the column background
	 * is then set to GREY2 even when bgCol was given, and only light mode changes the element
	 * background from black.
	 */
	public ObjectSelectionGroup( Frame parent, String uiKey, int maxWidth, Color bgCol, boolean isDark  )
	{
		m_DialogOwner = parent;
		m_MaxWidth	  = maxWidth;

		m_UIKey = uiKey;
		m_IsDark = isDark;
		
		if( bgCol != null ) {
			m_BackGroudColor = bgCol;
			m_ColumnBgColor  = bgCol;
		}

		if( isDark ) {
			m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK;
			m_SelectColor	= LAFConstants.CTA_BLUE;
			
			m_HeaderTextColor  = Color.WHITE;
			m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_DARK;
		} else {
			// light
			m_HeaderTextColor  = LAFConstants.DARK87;
			m_ColumnBgColor    = LAFConstants.GREY2;
			m_ElementBgColor   = Color.WHITE;
			m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_LIGHT;
			
			m_HeaderBgColor = LAFConstants.GREY0;
		}
		
		// This runs the abstract createToolPanels while the subclass is still being constructed,
		// so subclass fields set by their own initializers are not yet assigned when it runs.
		createPanel( );
	}
	
	public Color getHeaderBackgroudColor() 
	{
		return m_HeaderBgColor;
	}
	
	public Color getColumnBackgroudColor() 
	{
		return m_ColumnBgColor;
	}
	
	public Color getElementBackgroundColor() {
		return m_ElementBgColor;
	}	
	
	public Color getSelectColor() 
	{
		return m_SelectColor;
	}
	
	public void setHeaderBackgroudColor( Color col )
	{
		m_HeaderBgColor = col;
	}

	public void setColumnBackgroudColor( Color col )
	{
		m_ColumnBgColor = col;
	}
	
	public void setSelectColor( Color col )
	{
		m_SelectColor = col;
	}
	
	public Frame getDialogOwner( )
	{
		return m_DialogOwner;
	}	
	
	protected void createPanel( )
	{
		// The main panel
		RxLogWriter.LOG.debug("ObjectSelectionGroup::createPanel()");		
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX( Component.LEFT_ALIGNMENT );			
		
		// tool panel holding the tool element on top of a group
        m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToolPanel.setAlignmentX( Component.CENTER_ALIGNMENT );
        // The tool panel is created here but not added to the base panel, so only createToolPanels
        // can place it.
        createToolPanels();
        
		m_ElementPanel = new JPanel();
		// vertical layout
		m_ElementPanel.setLayout(new GridLayout(0,1) );
		m_ElementPanel.setAlignmentX( Component.CENTER_ALIGNMENT );
		m_ElementPanel.setAlignmentY( Component.TOP_ALIGNMENT  );
				
		m_ElementPanel.setBackground( m_BackGroudColor );
		m_ElementPanel.setOpaque(false);
		
		m_BasePanel.setOpaque(false);
		m_BasePanel.add( m_ElementPanel );
	}
	
	/**
	 * force adds a header element with an eye button above each group and records it in
	 * m_HeaderElements; loop draws a border round each group and counts 2 extra pixels per group.
	 * Example: two groups with element heights 20+20 and 30, force and loop both set, header
	 * height 25 and tool element height 18 give height 74, headers 50 and tool 20, so the open
	 * size is 144 high and the closed size is 20 high.
	 */
	protected void updateElements( boolean force, boolean loop )
	{
		// Placement of elements regarding the list max width.
		//		
		if( m_ElementPanel == null )
			return;
		// Removes all element panels so that the following loop can add every current group again
		// without duplicates.
		m_ElementPanel.removeAll();		
		m_HeaderElements = new HashMap<String,ObjectSelectionElement >();
	    int height = 0;   // summed height of all elements
		int headerH = 0;
		int minRowCnt = 0;
		int headerCnt = 0;
		int toolHeight = 0;
		
		// All vector elements
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> jt;
		Entry<String, Vector<ObjectSelectionElement>> entry;
		for (jt = m_ElementGroups.entrySet().iterator(); jt.hasNext();) 
		{
			entry = jt.next();
			// create new base panel for the group
			JPanel baseP = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);			
			baseP.setOpaque(false);
			
			if( force ) {
				String sKey = entry.getKey();
				ObjectSelectionElement elem = new ObjectSelectionElement( this, m_MaxWidth, m_IsDark );
				elem.showColorButton( false );
				elem.showCheckBox( false );
				elem.showEyeButton( true );
				elem.createHeaderElementPanel( sKey, sKey );
				m_HeaderElements.put( sKey, elem );
				
				baseP.add( elem.getBasePanel() );
				m_ElementPanel .setAlignmentX( Component.CENTER_ALIGNMENT );
				m_ElementPanel.add( elem.getBasePanel() );

				headerCnt++;
				// Takes the height of the last header created, and the final size multiplies it by
				// the header count, so all headers are taken to be the same height.
				headerH = elem.getHeight();
			}			
			
			Vector<ObjectSelectionElement> nrVect = entry.getValue();
			int rowCnt = 0;
			for( ObjectSelectionElement el : nrVect )
			{
				rowCnt = el.getRowCnt();
				// Sums the heights of the elements that are in the groups; elements reachable only
				// through another element are not counted.
				height += el.getHeight();
				minRowCnt += rowCnt;
			}
			
			if( loop ) {	// Draw border around one group
				baseP.setBorder(BorderFactory.createLineBorder( UITools.DEFAULT_BACKGROUND_COLOR ));  
				height+=2;
			}
			
			Iterator<ObjectSelectionElement> iter = nrVect.iterator();
			while( iter.hasNext() ) {
				baseP.add( iter.next().getBasePanel() );		
			}
			m_ElementPanel.add( baseP );
		}
		m_ElementPanel.revalidate();
		
		// check if all vectors are empty
		boolean allEmpty = true;
		// A map with no groups, or with groups that are all empty, counts as empty, and then the
		// tool panel is hidden.
		if( ! m_ElementGroups.isEmpty() ) {
			for (jt = m_ElementGroups.entrySet().iterator(); jt.hasNext();) 
			{
				entry = jt.next();
				Vector<ObjectSelectionElement> nrVect = entry.getValue();
				if( nrVect.isEmpty() == false ) {
					allEmpty = false;
					break;
				}
			}
		}
		if( allEmpty )
			m_ToolPanel.setVisible(false);
		else {
			m_ElementPanel.setVisible(true);
			m_ToolPanel.setVisible(true);
			m_Closed = false;
			// toolHeight stays 0 when the list is empty or has no tool element, so the closed size
			// is then 0 high.
			if( m_ToolElement != null )
				toolHeight =  m_ToolElement.getHeight() + 2;
		}
		
	    m_OpenDimension = new Dimension( m_MaxWidth, height + headerCnt* headerH   + toolHeight );
	    m_ClosedDimension = new Dimension( m_MaxWidth, toolHeight );
	    
	    setFullSize();
	    
	    // The listener is told after the new size has been applied, so it can read the new
	    // getHeight value.
	    if( m_Listener != null )
	    	m_Listener.onContentChanged();
	}	
	
	public void clearElements() 
	{
		// After clearing, updateElements finds no groups, hides the tool panel and sets the open
		// size to 0 high.
		m_ElementGroups = new HashMap<String,Vector<ObjectSelectionElement>>();
		updateElements(false, false);
	}	
	
	/**
	 * Resizes only when the preferred size differs from the stored open size, which avoids a
	 * needless revalidate.
	 */
	public void setFullSize( )
	{
        Dimension dim = m_BasePanel.getPreferredSize(); 
        if( dim.width != m_OpenDimension.width 
         || dim.height != m_OpenDimension.height ) {
        	LayoutTools.setComponentSize( m_BasePanel, m_OpenDimension.width, m_OpenDimension.height );
        	m_BasePanel.revalidate();
        }
	}
	
	public void setClosedSize( )
	{
	    LayoutTools.setComponentSize( m_BasePanel, m_ClosedDimension.width, m_ClosedDimension.height );
	    m_BasePanel.revalidate();
	}
		
	/**
	 * Every call flips m_Closed and tells the listener, because the height the panel reports
	 * changes with each switch.
	 */
	public void toolDoubleClicked()
	{
		// Toggle between open and closed
		if( m_Closed ) {
		    m_ElementPanel.setVisible(true);
		    setFullSize();
		    
			m_Closed = false;
			m_ElementPanel.revalidate();
			m_BasePanel.repaint();
		} else {
		    m_ElementPanel.setVisible(false);
		    setClosedSize();
		    
			m_Closed = true;
			m_ElementPanel.revalidate();
			m_BasePanel.repaint();
		}
		if( m_Listener != null )
			m_Listener.onContentChanged();
	}
	
	/**
	 * Returns the preferred height, which setFullSize and setClosedSize set, and not the height
	 * currently laid out.
	 */
	public int getHeight()
	{
		return m_BasePanel.getPreferredSize().height;
	}
	
	public JPanel getBasePanel()
	{
		return m_BasePanel;
	}
	
	public JPanel getElementPanel()
	{
		return m_ElementPanel;
	}
	
	// abstract
	protected abstract void createToolPanels();
	
	/**
	 * Two overloads share this name, and Java picks one by the static type of the argument: this
	 * one takes content-change notices, the other takes element actions.
	 */
	public void setListener( ObjectSelectionGroupNotification listener )
	{
		m_Listener = listener;
	}
	
	public void setListener( IObjectSelectionGroupActions listener )
	{
		m_ActionListener = listener;
	}
		
	public String getId() {
		return m_Id;
	}
	
	public void setId( String id ) {
		m_Id = id;
	}
	
	/**
	 * Adds the element to the model only, and a second add of the same element stores it twice.
	 * Nothing is shown until updateElements runs.
	 */
	public void addElement( String sKey, ObjectSelectionElement elem )
	{
		Vector<ObjectSelectionElement> vElements;
		if( m_ElementGroups.containsKey( sKey )) {
			vElements = m_ElementGroups.get( sKey );
		} else {
			vElements = new Vector<ObjectSelectionElement>();
			m_ElementGroups.put( sKey, vElements );
		}
		vElements.add( elem );
		RxLogWriter.LOG.debug("addElement :"+m_Id+"  group:"+sKey+" :"+elem.getId());
	}
	
	/**
	 * An element with its checkbox selected counts as one and its grouped elements are not
	 * examined; otherwise each selected grouped element counts. Example: a selected parent with
	 * three selected children counts 1.
	 */
	public int getSelectedElementCount()
	{
		int cnt = 0;
		for( Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups. entrySet() )
		{
			Vector<ObjectSelectionElement> vect = entry.getValue();
			for( ObjectSelectionElement elem : vect ) {
				if( elem.isCheckboxSelected() ) {
					cnt++;
				} else {
					for( ObjectSelectionElement elem2 : elem.getGroupedElements() ) {
						if( elem2.isCheckboxSelected() )
							cnt++;
					}
				}
			}
		}
		RxLogWriter.LOG.debug("getSelectedElementCount group:"+m_Id+" :"+cnt);
		return cnt;
	}
	
	@Override
	public void groupCheckboxSelected( String key, boolean bSelected )
	{
		// A key with no group is ignored; header elements are not changed here.
		if( m_ElementGroups.containsKey( key )) {
			Vector<ObjectSelectionElement> vElements = m_ElementGroups.get( key );
			for( ObjectSelectionElement elem : vElements ) {
				elem.setSelected( bSelected );
			}
		}
	}
	
	@Override
	public void allSelected( boolean bSelected ) {
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> jt;
		Entry<String, Vector<ObjectSelectionElement>> entry;
		for (jt = m_ElementGroups.entrySet().iterator(); jt.hasNext();) 
		{
			entry = jt.next();
			Vector<ObjectSelectionElement> vElements = entry.getValue();
			for( ObjectSelectionElement elem : vElements ) {
				elem.setSelected( bSelected );
			}
		}		
		// Header elements exist only after an updateElements call with force set, so otherwise
		// this loop does nothing.
		for( ObjectSelectionElement elem : m_HeaderElements.values() ) {
			elem.setSelected( bSelected );
		}
	}
	
	@Override
	public void allEyesSelected( boolean bSelected ) {
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> jt;
		Entry<String, Vector<ObjectSelectionElement>> entry;
		for (jt = m_ElementGroups.entrySet().iterator(); jt.hasNext();) 
		{
			entry = jt.next();
			Vector<ObjectSelectionElement> vElements = entry.getValue();
			for( ObjectSelectionElement elem : vElements ) {
				elem.setEyeButtonSelected( bSelected );
			}
		}		
	}
	
	// IObjectSelectionGroupActions
	@Override
	public void elementSelected( int elementId, int nrId ) {
		if( m_ActionListener != null )
			m_ActionListener.elementSelected( elementId, nrId );		
	}	
	
	@Override
	public void elementToggled( int elementId, boolean on ) {
		if( m_ActionListener != null )
			m_ActionListener.elementToggled(elementId, on);		
	}
	
	@Override
	public void elementColorChanged( int elementId, Color newColor, int type ) {
		if( m_ActionListener != null )
			m_ActionListener.elementColorChanged( elementId, newColor, type );		
	}
	
	@Override
	public void deleteElement( int elementId, int type ) 
	{
		if( m_ActionListener != null )
			m_ActionListener.deleteElement( elementId, type );		
	}
	
	@Override
	public void onElementProperties( int elementId, int type ) {
		if( m_ActionListener != null )
			m_ActionListener.onElementProperties(elementId, type);		
	}
	
	@Override
	public void onUpButton( int elementId ) {
		if( m_ActionListener != null )
			m_ActionListener.onUpButton( elementId );		
	}
	
	@Override
	public void onDownButton( int elementId ) {
		if( m_ActionListener != null )
			m_ActionListener.onDownButton( elementId );		
	}	

	@Override
	public void deleteSelected() {
		if( m_ActionListener != null )
			m_ActionListener.deleteSelected();			
	}

	@Override
	public void alignSelected()	{
		if( m_ActionListener != null )
			m_ActionListener.alignSelected();			
	}
	
	@Override
	public void groupSelected( boolean on )	{
		if( m_ActionListener != null )
			m_ActionListener.groupSelected( on );			
	}	
	
	@Override
	public void eyeSelected( int elementId, boolean on ) {
		if( m_ActionListener != null )
			m_ActionListener.eyeSelected( elementId, on );			
	}
	
	@Override
	public void eyeSelected( boolean on ) {
		if( m_ActionListener != null )
			m_ActionListener.eyeSelected( on );			
	}	

	@Override
	public void headerEyeSelected( String key, boolean on ) {
		if( m_ActionListener != null )
			m_ActionListener.headerEyeSelected( key, on );			
	}	

	@Override
	public void verticalArrowSelected( int dirID, boolean on ) {
		if( m_ActionListener != null )
			m_ActionListener.verticalArrowSelected( dirID, on );			
	}	

	@Override
	public void lockSelected( boolean on )	{
		if( m_ActionListener != null )
			m_ActionListener.lockSelected( on );			
	}	
	
	@Override
	public void elementCheckboxSelected( int elementID, boolean on )	{
		if( m_ActionListener != null )
			m_ActionListener.elementCheckboxSelected( elementID, on );			
	}
	
	@Override
	public void sliderValueChanged( int elementID, int newVal ) {
		if( m_ActionListener != null )
			m_ActionListener.sliderValueChanged(elementID, newVal);
	}
	
	@Override
	public void commentValueChanged( int elementID, String newVal ) {
		if( m_ActionListener != null )
			m_ActionListener.commentValueChanged(elementID, newVal);
	}
	
	@Override
	public void colorOfSelectedChanged( Color newColor ) {
		if( m_ActionListener != null )
			m_ActionListener.colorOfSelectedChanged(newColor);
	}	
}
