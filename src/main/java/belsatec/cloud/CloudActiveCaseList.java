/*
 * Builds the Swing panel that lists active cloud cases and keeps it in step with cloud change
 * events. createCasePanel has to run before events can update anything: it creates the table, its
 * filter and sorter controls and a scroll pane. It also starts a background thread that fills the
 * table, and installs a selection listener that queues the selected case chain for viewing.
 * cloudChangeActionPerformed receives the numbered events that CloudCaselistWorker raises on
 * separate threads, and reparses or refreshes the list according to the id. Selection changes made
 * by code first remove the selection listener, so the listener does not queue a view for a change
 * the code made itself.
 */
package belsatec.cloud;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTableCloud;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CloudMultiCaseChain;

public class CloudActiveCaseList extends CloudCaseListBase implements CloudChangeListener
{
	/**
	 * Default maximum table size; the constructor replaces it before createCasePanel applies it.
	 */
	private Dimension m_TableSize 			= new Dimension(650,9999);
	final int ROW_HEIGHT 					= 60;	// in pixels
	CloudPackageInputHandler m_cloudInputHandler;
	JPanel m_caseListPanel;
	ListSelectionListener m_selectionListener;
	
	//CONSTRUCTOR
	public CloudActiveCaseList(ICloudManagementTabPanel cloudManagement, Dimension tableSize, CloudServicesProxyFacade cloudServices,
			CloudCaseManager cloudCaseManager, IRxApplication app)
	{
		super(cloudServices, cloudCaseManager, app);
		m_TableSize = tableSize;
		// The input handler comes from the case manager; without a manager it stays null.
		m_cloudInputHandler = (cloudCaseManager != null) ? cloudCaseManager.getInputHandler() : null;
		m_cloudManagement = cloudManagement;
	}
	

	public JPanel createCasePanel()
	{
		m_caseListPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_caseListPanel.setOpaque(false);
		
		// Adding table panel
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setOpaque(false);
		m_TablePanel.setCursor(null);

		// The model starts without data; rows arrive later from the background thread started
		// below.
		TableModelCloudCase recCasesTableModel = new TableModelCloudCase(null, null);
		
		m_CloudCaseTable = new RxTableCloud(recCasesTableModel);
		m_CloudCaseTable.setOpaque(false);
		m_CloudCaseTable.setMaximumSize(m_TableSize);
		createTableFilter( recCasesTableModel );	
		
		// No header is shown, so the status column is found by its identifier rather than by
		// anything visible.
		m_CloudCaseTable.setTableHeader( null );
		
		m_CloudCaseTable.setCursor( null );
		
		TableColumn statusColumn = m_CloudCaseTable.getColumn(ResImg.L_CloudCaseStatus );
		statusColumn.setCellRenderer( new ProgressCellRenderer() );

		m_CloudCaseTable.setRowHeight( ROW_HEIGHT );
		
		JScrollPane sp = PanelFactory.wrapInAScrollPane( null, true );
      	sp.getViewport().add( m_CloudCaseTable );	    		
		sp.getViewport().setOpaque(false);
      	sp.setCursor(null);		
      	
      	// The vertical bar keeps its default policy but has zero preferred size, so it takes no
      	// space; the horizontal bar is also switched off by policy.
      	sp.getHorizontalScrollBar().setPreferredSize( new Dimension(0,0));	// Hides h scrollbar 
  		sp.getVerticalScrollBar().setPreferredSize( new Dimension(0,0) ); 	// Hides v scrollbar 
  		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
      	
      	sp.setOpaque(false);

		sp.setBorder(BorderFactory.createEmptyBorder());	// hides the border around the table
      	
   		m_TablePanel.add(sp);
		JPanel topPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		topPanel.setOpaque(false);
		topPanel.add(createFilteringPanel());
		topPanel.add(Box.createVerticalStrut(5));
		topPanel.add(createSorterPanel());
		
		m_caseListPanel.add(topPanel);
		m_caseListPanel.add(PanelFactory.createFillerY(5));
		m_caseListPanel.add(m_TablePanel);
		
		// Called here and once more after the first handled cloud change event, see
		// firstCloudChangeEmerged.
		updateCaselistSinceDatePicker();
		
		
        // Table data is fetched on its own thread, so building the panel does not wait for
        // getCloudMultiCaseChains; setTableData therefore runs off the Swing event thread.
        Thread setTableDataThread = new Thread()
        {
            @Override
            public void run() 
            {
            	m_CloudCaseTable.setTableData( (java.util.AbstractList<CloudMultiCaseChain>) m_CloudServices.getCloudMultiCaseChains() );
            }
        };
        setTableDataThread.start();
        
		ListSelectionModel listSelectionModel = m_CloudCaseTable.getSelectionModel();
		m_selectionListener =
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent event) 
                {
                	// Intermediate events are skipped while a selection is still being adjusted,
                	// so only the final selection queues a view.
                	if( event.getValueIsAdjusting() )
                	{
						return;
                	}
                	
            		CloudMultiCaseChain multiCaseChain = getSelectedCloudCaseChain();
            		// The anchor index is a view row from the selection model; it is passed with
            		// the chain unconverted.
            		int selectedRow = ((DefaultListSelectionModel)event.getSource()).getAnchorSelectionIndex();
            		// Without a management panel, selection changes are ignored.
            		if (m_cloudManagement != null)
            			m_cloudManagement.addCaseViewThreadToQueue(multiCaseChain, selectedRow);

                }
            };
        listSelectionModel.addListSelectionListener( m_selectionListener );

		
		m_CloudCaseTable.addMouseMotionListener(new MouseMotionListener()
		{
			@Override
			public void mouseDragged(MouseEvent arg0)
			{
				
			}
			@Override
			public void mouseMoved(MouseEvent e) 
			{
			}
		});
		
		m_CloudCaseTable.addMouseListener(new MouseListener() 
		{
			@Override
			public void mouseReleased(MouseEvent e) 
			{
				
			}
			
			@Override
			public void mousePressed(MouseEvent e) 
			{
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) 
			{
			}
			
			@Override
			public void mouseEntered(MouseEvent e) 
			{
				int row = m_CloudCaseTable.rowAtPoint( e.getPoint() );
				// The hovered view row is converted to model order before the chain lookup,
				// because sorting and filtering can reorder rows.
				CloudMultiCaseChain caseChainObj = m_CloudCaseTable.getModel().getCaseObjAtRow( m_CloudCaseTable.convertRowIndexToModel(row) );					
		    	CCloudCase latestCase = caseChainObj.getLatestSubCase();	// Pick the latest cloud case from the chain
		    	if( latestCase != null )
		    	{
		    		RxLogWriter.LOG.debug("mouse entered case: " + latestCase.getCaseId() + " (" + latestCase.getDecDescription() + ")"
							+ " at actual row " + m_CloudCaseTable.convertRowIndexToModel(row) );
		    	}
			}

			@Override
			public void mouseClicked(MouseEvent e) 
			{
				
			}
		});
	    
		return m_caseListPanel;

	}
	
	/**
	 * The listener is removed first so that clearing the selection does not queue an empty case
	 * view; finally re-adds it even if clearing threw.
	 */
	public void clearSelection()
	{
		try
		{
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().removeListSelectionListener(m_selectionListener);
			
			m_CloudCaseTable.clearSelection();
			m_CloudCaseTable.getSelectionModel().clearSelection();
		}
		catch (Exception ex)
		{
			// e.g. null pointer exception from a thread conflict
			RxLogWriter.LOG.catching(ex);
		}
		finally
		{
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().addListSelectionListener(m_selectionListener);
			else
				RxLogWriter.LOG.info("Clear selection: Failed to re-set selection listener for Cloud table...");
		}
	}
	
	@Override
	public void setSelectedRow(final int row)
	{
		// Runs the change later on the Swing event thread, so background threads may call this;
		// the selection changes after this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				setSelectedRowInvoked(row);
			}
		});

	}
	
	@Override
	public void setSelectedRowInvoked(int row)
	{
		try
		{
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().removeListSelectionListener(m_selectionListener);
			
			// A negative row clears the selection; otherwise exactly one view row is selected,
			// e.g. row 3 gives the interval 3..3.
			if (row < 0)
				{m_CloudCaseTable.clearSelection();m_CloudCaseTable.getSelectionModel().clearSelection();}
			else
				m_CloudCaseTable.setRowSelectionInterval(row, row);
		}
		catch (Exception ex)
		{
			// e.g. null pointer exception from a thread conflict
			RxLogWriter.LOG.catching(ex);
		}
		finally
		{
			if (m_selectionListener != null)
				m_CloudCaseTable.getSelectionModel().addListSelectionListener(m_selectionListener);
			else
				RxLogWriter.LOG.info("Set selection: Failed to re-set selection listener for Cloud table...");
		}
	}
	
	
	
	boolean firstCloudChangeEmerged = false;	// set once the first cloud change event has been handled

	
	@Override
	public void cloudChangeActionPerformed( CloudChangeEvent event )
	{
		final int id = event.getId();

		// Events can arrive before createCasePanel has built the table; the handler waits 5000 ms
		// once and returns if the table or its model is still missing.
		if (m_CloudCaseTable == null || m_CloudCaseTable.getTableModel() == null)
		{
			// wait for table creation
			try { Thread.sleep(5000); } catch (InterruptedException ex) { RxLogWriter.LOG.catching(ex); }
		}
				
		if (m_CloudCaseTable == null || m_CloudCaseTable.getTableModel() == null)
		{
			RxLogWriter.LOG.debug("Incoming Cloud cases table or model still null, aborting list update call...");
			return;
		}
		
		
		try
		{

            // Id 9 comes from CloudCaselistWorker.updateCloudCases; parsing and refreshing run on
            // a new thread, so this handler returns at once.
            if (id == 9)	// CLOUD_LIST_AVAILABLE
            {
            	RxLogWriter.LOG.debug("event: CLOUD_LIST_AVAILABLE");
                Thread parseCaselistThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                    	m_CloudServices.parseCloudCases();
            			// Runs only after parseCloudCases has finished, since both calls are on
            			// the same thread.
            			updateCasesList(true);
                    }
                };
                parseCaselistThread.start();
        						
            }
            else if (id == 11)	// ADDED_CASE_TO_LIST
            {
            	RxLogWriter.LOG.debug("event: ADDED_CASE_TO_LIST");
                Thread parseCaselistThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                    	updateCasesList(true);
                    }
                };
                parseCaselistThread.start();
            }
            else if ( id == 10 )	// UPDATED_CASE_TO_LIST
            {
            	RxLogWriter.LOG.debug("event: UPDATED_CASE_TO_LIST");
        		// The event carries the case file name that updateCloudCase was given.
        		String caseFileName = event.getStringValue();
            	boolean isNew;
        		
        		CCloudCaseBase caseBase = m_CloudServices.getCloudCaseListServerObj(caseFileName);
        		// One retry after 100 ms; if the second fetch also gives null, the whole list is
        		// refreshed below instead.
        		if (caseBase == null) {
        			RxLogWriter.LOG.info("Was not able to retrieve receiving case obj " + (caseFileName != null ? caseFileName : "null")
        					+ " (possibly due to Unmarshalling exp). Retrying once more...");
    				try { Thread.sleep(100); } catch (InterruptedException exp) { RxLogWriter.LOG.catching(exp);	}
	            		caseBase = m_CloudServices.getCloudCaseListServerObj(caseFileName);
        		}
        		if (caseBase != null) {
        			// parseCloudCase tells whether the case is new: a new case needs the list
        			// rebuilt, a known one only has its internal status updated in place.
        			isNew = m_CloudServices.parseCloudCase( caseBase, true );
					if (isNew) {
						updateCasesList(false);
					}
					else {
						String status = String.valueOf(caseBase.getInternalStatus());
						updateInternalStatusForCase(caseFileName, status);
					}
					
					// Called for new and known cases alike.
					m_CloudServices.refreshCloudTileowner();
        		}
        		else {
        			RxLogWriter.LOG.debug("Cloud case obj was NA: '" + caseFileName + "' updating list if it was not yet there...");
        			// Without the case object, the list is refreshed the same way as for
        			// ADDED_CASE_TO_LIST.
        			updateCasesList(true);
        		}
    		}
            else if ( id == 12 )	// CLOSE_OPEN_CASES
            {
            	RxLogWriter.LOG.debug("cloudChangeActionPerformed: CLOSE_OPEN_CASES");
            	// Tears down the current export data before showing empty case info; nothing
            	// happens without a case manager.
            	if (m_cloudCaseManager != null)
            	{
            		m_cloudCaseManager.tearDownCurrentExportData();
    				m_cloudCaseManager.viewEmptyCaseInfo();
            	}
            }
            else
            {
            	RxLogWriter.LOG.debug("Unknown cloud action event: " + id);
            }
            
            
            // Runs after the first event of any id, unknown ids included; events that returned
            // early above or threw below do not count.
            if (!firstCloudChangeEmerged) {
                updateCaselistSinceDatePicker();	
            	firstCloudChangeEmerged = true;
            }

        }
        catch (Exception ex)
        {
            // Only dispatch failures are caught here; exceptions inside the started threads do not
            // reach this catch.
            RxLogWriter.LOG.info("Case list updating problem: " + ex.getMessage() );
        }
	}
	

	
}
