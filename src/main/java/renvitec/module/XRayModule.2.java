/*
 * Builds the Swing screen of an imaging module and connects it to the hosting application.
 * createUI runs once per instance. It registers a key filter, creates the admin module and starts
 * the PMII API setup on a background thread that signals a lock when done. It may load DIDAPI once
 * per process through a static wrapper, then lays out a toolbar strip, image frames and an
 * overview panel. A toolkit-wide mouse listener lets the user drag the overview panel's top edge
 * to move height between it and the image frames. setWorklistEntry applies the entry's patient
 * before storing the entry.
 */
package renvitec.module;
import com.sun.jna.Native;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.cloud.ICloudSteward;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.persistence.PersistenceListenerManager;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.types.ImgLoader;
import belsatec.ui.HidingPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import romexis_client_dr.radiology.RadiologyController;

import renvitec.admin.AdminModuleImg;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import cyrerex.LAFConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LocalSetting;
import valroro.types.CWorklistEntry;

import dorreria.iserver.IHL7Proxy;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import solmetra.types.CPatient;

import romexisdidapiw.DidapiWrapper;
import romexisdidapiw.IDidapiPm;

public class XRayModule extends RxPanel 
        implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward,
						IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer
{

	/**
	 * Handed to AdminModuleImg and to every MainImageFrame built in createUI, together with
	 * m_BaseProxy and m_Hl7Proxy.
	 */
	protected IImagingProxy    m_ImagingProxy;
	private IBaseProxy         m_BaseProxy;
	private IHL7Proxy m_Hl7Proxy;
	
	protected IRxApplication   m_App;
	
	private IAdminModule       m_AdminModule;
	
	protected Frame m_MainFrame;
	
	
		
	/**
	 * Final, and registered as the paired unit listener near the end of createUI.
	 */
	private final IntracamControlListener m_intracamControlListener;
	protected ImgLoader        m_ImgContext;
	
	
	/**
	 * Replaced by setWorklistEntry only after the entry's patient has been applied.
	 */
	public CWorklistEntry m_WorklistEntry;

	/**
	 * Static, so every module instance in the process shares one wrapper. createUI builds it only
	 * while it is null and sets it back to null when the native library cannot be linked, so a
	 * later createUI tries again.
	 */
	public static DidapiWrapper m_DidapiWrapper 				= null;
	
	private IntracamKeyEventHandler m_intracamKeyEventHandler = null;
	
	protected JPanel m_ToolBarPanel;
	protected JPanel m_UpperPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	/**
	 * Created lazily and appended to by createUI, after the overview panel has been built.
	 */
	protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;
	protected JPanel m_RadiologyPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	/**
	 * Frames stacked above the overview panel; the resize drag splits the remaining height equally
	 * among them.
	 */
	protected LinkedList<MainImageFrame> m_ImageFrames;
	private RadiologyController m_RadiologyController;
	
	// notified once the PMII API initialization has finished or was skipped
	private final Object pmiiApiInitializationLock = new Object();
	
	/**
	 * When non-null, DIDAPI is initialized by loading the native library directly with this root
	 * folder and m_overrideDidapiIniFolder, instead of through the wrapper's Initialize.
	 */
	String m_overrideDidapiRootFolder;
	String m_overrideDidapiIniFolder;
	JPanel m_SideButtonPanel;
	ImageAdjustment m_ImageAdjustmentDlg;
	
	
	/**
	 * The entry must be non-null because getCPatient is called on it before anything is stored.
	 */
	@Override
	public void setWorklistEntry(final CWorklistEntry worklistEntry) {
		RxLogWriter.LOG.debug("XRayModule:setWorklistEntry:setting worklist to:" +worklistEntry);
		final CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		m_WorklistEntry = worklistEntry;
	}
	
	
	public JPanel getSideButtonPanel(){
		return m_SideButtonPanel;
	}
	
	
	
	
	/**
	 * Set only as the last step of createUI, so an exception partway through leaves it false and a
	 * later call starts over.
	 */
	boolean m_CreateUIDone = false;
	JPanel					fullscreenmain;
	JPanel				m_MainXPanel;
	JPanel				m_InnerYPanel;
	
		
	
	
	JPanel				m_ToolBarBuffer;
	
	HidingPanel				m_HidingPanel;
	
	
	public boolean createUIDone(){
		return m_CreateUIDone;
	}
	
	/**
	 * Builds the whole module UI; needs m_App set and the proxies in place, because they are used
	 * at once.
	 */
	public void createUI(){
		
		if(m_CreateUIDone) {
			return;
		}
		
		m_MainFrame                  = m_App.getMainFrame();
		
		m_intracamKeyEventHandler = new IntracamKeyEventHandler(m_App, this);
		m_App.addKeyEventFilter(IntracamKeyEventHandler.handledEventType(), m_intracamKeyEventHandler);
		
		m_AdminModule = new AdminModuleImg(m_MainFrame, m_App, m_BaseProxy, m_ImagingProxy, m_Hl7Proxy);
		
		// Capture depends on local setting 34 being 1, but viewer subclasses and standalone mode
		// always turn it off.
		boolean captureEnabled = CLocalSettings.getIntVal(34) == 1;
		if(this instanceof XRayViewerModule) {
			captureEnabled = false;
		}
		if(UITools.isStandalone()) {
			captureEnabled = false;
		}
		// With the VISO capture property and both local settings off, PMII setup is skipped and
		// the lock is notified at once; notify wakes one thread already waiting on it.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE) && CLocalSettings.getIntVal(3108) != 1 && CLocalSettings.getIntVal(3116) != 1) {
			synchronized (pmiiApiInitializationLock) {
				pmiiApiInitializationLock.notify();
			}
		} else {
			// Runs on its own thread so building the UI never waits for PMII. Any Throwable is
			// logged and reported in a dialog, and the lock is notified on both paths.
			new Thread(() -> {
				try {
					initPmiiApi(m_App);
					// Records support by writing local setting 3115 with int value 1.
					if (isProScanner2StudySupported()) {
						LocalSetting setting = new LocalSetting();
						setting.setSettingID(3115);
						setting.setSKey(3115);
						setting.setIntValue(1);
						CLocalSettings.replaceSetting(setting);
					}
				} catch (Throwable e) {
					RxLogWriter.LOG.debug("Failed to initialize pmii");
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_MSG_LOADING_PMII,
							ResImg.E_LOADING_PMII, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.catching(e);
				}
				synchronized (pmiiApiInitializationLock) {
					pmiiApiInitializationLock.notify();
				}
			}).start();
		}
		
		if(captureEnabled){
			// The wrapper is static, so only the first capture-enabled module in the process runs
			// this block.
			if(m_DidapiWrapper == null){
				
				try{
					m_DidapiWrapper = new DidapiWrapper();
					short versnr[] = new short[1];
					// Starts at 1 so the failure log below stays silent when the override library
					// could not be loaded and no call was made.
					short ret = (short) 1;
					if(m_overrideDidapiRootFolder!=null) {
						IDidapiPm pmDidapiLib = null;
						// JNA maps the native library onto IDidapiPm; a 64-bit Windows process
						// needs the 64-bit library name.
						if(RxTools.is64bitWindowsProcess()) {
							pmDidapiLib = Native.loadLibrary("Didapi_64", IDidapiPm.class);
						}else {
							pmDidapiLib = Native.loadLibrary("didapi", IDidapiPm.class);
						}
						
						if(pmDidapiLib!=null) {
							ret = pmDidapiLib.DIDAPIPM_initialize(m_overrideDidapiRootFolder, m_overrideDidapiIniFolder);
						}
					}else {
						ret = m_DidapiWrapper.Initialize(versnr);
					}
						
						// A result other than 1 is only logged; the wrapper stays assigned, so no
						// later module retries.
						if (ret != 1){
							RxLogWriter.LOG.debug("Failed to initialize DIDAPI. Error code: " +ret);
				            
						}
					
				}catch(UnsatisfiedLinkError err){
					String msg = "Could not load the wrapper module for DIDAPI";
					RxLogWriter.LOG.info(msg, false);
					m_DidapiWrapper = null;
	            	RxLogWriter.LOG.error(err);
	            	
	            	JOptionPane.showMessageDialog(m_App.getMainFrame(),
	            	        		ResImg.E_MSG_LOADING_DIDAPI,
	            	        		ResImg.E_LOADING_DIDAPI,
	            	        		JOptionPane.ERROR_MESSAGE);
				}catch(Throwable ex){
					RxLogWriter.LOG.error(ex);
				}
					
				
				
			}
		}
		
				
		
		
		fullscreenmain			= PanelFactory.createEmptyPanel(FlowLayout.CENTER);
		
		// The module stacks vertically; after setup it holds only fullscreenmain.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		m_MainXPanel			= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		
		m_MainXPanel.setLayout(new BoxLayout(m_MainXPanel, BoxLayout.X_AXIS));
		
		m_MainXPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_MainXPanel.setAlignmentY(TOP_ALIGNMENT);
				
		// Ends up holding, top to bottom, the toolbar buffer, the image frame panels and the
		// overview panel, given the order of the later adds.
		m_InnerYPanel			= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		
		m_InnerYPanel.setOpaque(false);
		
		m_SideButtonPanel	=	new JPanel();
		m_SideButtonPanel.setLayout(new BoxLayout(m_SideButtonPanel, BoxLayout.Y_AXIS));
		m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		m_SideButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_SideButtonPanel.setAlignmentY(TOP_ALIGNMENT);
		
		m_InnerYPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_InnerYPanel.setAlignmentY(TOP_ALIGNMENT);
			
		
		m_MainXPanel.add(m_InnerYPanel);
		
		
		// A 6-pixel gap, then a filler of fixed width (ImageAdjustment.m_PanelWidth plus 4) whose
		// 9999 height lets BoxLayout stretch it over the full height, keeping a column free on the
		// right.
		m_MainXPanel.add(Box.createHorizontalStrut(6));
		JPanel temp_filler = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		temp_filler.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		
		Dimension temp_dim = new Dimension(ImageAdjustment.m_PanelWidth+4, 9999);
		temp_filler.setPreferredSize(temp_dim);
		temp_filler.setMaximumSize(temp_dim);
		Border fempty = BorderFactory.createEmptyBorder(0, 1, 4, 1);
	    Border frounded = RoundedBorder.createRoundedBorder(8, 1, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
	    temp_filler.setBorder(BorderFactory.createCompoundBorder(fempty, frounded));
	    
	    
	    
		m_MainXPanel.add(temp_filler);
		
		// Must come before m_ToolBarPanel is read for the toolbar buffer's height and border
		// further down.
		createToolBar();
		
		MainImageFrame firstMain = new MainImageFrame(m_MainFrame, 
																	m_ImagingProxy, 
																	m_BaseProxy,
																	this, 
																	m_App);
		m_ImageFrames = new LinkedList<MainImageFrame>();
		m_ImageFrames.add(firstMain);
		firstMain.setSelected(true);

		m_IntraNavigatorState.initState();
		boolean xrayModule = true;
		// Viewer builds get an overview without a radiology panel; otherwise a lazily built
		// radiology panel is supplied, and only when feature 125 is licensed.
		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, true, false);
		}else{
			PanelFactory.LazyJPanel rppanel = null; 
			if(m_App.isFeatureLicensed(125)){
				rppanel = new PanelFactory.LazyJPanel(0) {

					@Override
					public void lazyInit() {
						// Runs on first use. m_RadiologyPanel is reset first so that a null module
						// leaves it null, and an existing controller is brought up to date with
						// the "2D" module and the current images and thumbnails.
						RadiologyModule module = createRadiologyModule();
						
						m_RadiologyPanel = null;
						if(module != null) {
							m_RadiologyPanel = module.getXrayRadiologyPanel();
							if(m_RadiologyController!=null) {
								m_RadiologyController.moduleChanged("2D");
								m_RadiologyController.imagesLoaded(m_ImgContext);
								m_RadiologyController.updateThumbnails(m_ImgContext);
							}
							add(m_RadiologyPanel);
							revalidate();
						}

					}
				};		
			}
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, rppanel, null, true, false, false);
		}
		
		if(m_OverviewPanels == null) {
			m_OverviewPanels = new LinkedList<ImgOverviewPanel2>();
		}
		m_OverviewPanels.add(m_OverviewPanel);
		
		m_OverviewPanel.showTabButtons(true);
		
		m_OverviewPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		m_SideButtonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
        
		m_ImageFrames.forEach(f -> m_InnerYPanel.add(f.getMainPanel()));
		fullscreenmain.add(m_MainXPanel);
		
		
		m_UpperPanel = m_MainXPanel;
		
		// Only the minimum height is used for the sizes below.
		int ho = m_OverviewPanel.getPreferredSize().height;
		int hom = m_OverviewPanel.getMinimumSize().height;
		
		// The image frames' preferred height is the module height less the overview's minimum
		// height. For example, 1000x800 with a minimum of 245 gives 1000x555, while the overview
		// starts at its minimum size.
		final Dimension size = getSize();
		
		final Dimension down = new Dimension(size.width, hom);
		final Dimension upper = new Dimension(size.width, size.height - hom);
		m_OverviewPanel.setPreferredSize(new Dimension(m_OverviewPanel.getMinimumSize()));
		m_ImageFrames.forEach(f -> f.getMainPanel().setPreferredSize(new Dimension(upper)));
		
		// Sees every mouse, motion and wheel event in the application, so cheap checks return
		// first.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener(){
			
			// True while a left-button resize drag is going on; once started it continues even
			// when the pointer leaves the grab zone.
			boolean dragon = false;
			Point dragstart = null;
			// Latched by any exception, after which the listener ignores all events.
			boolean notsupported = false;
			Rectangle origbounds = null;
			
			// True while the resize cursor may be showing, so the default cursor is restored only
			// once on leaving the zone.
			boolean cursor_changed = true;
			
			@Override
			public void eventDispatched(AWTEvent e) {//this is executed for every event so carefully designed
				
				
				if(notsupported){
					return;
				}
				try {
					
					if(!isShowing() || !m_OverviewPanel.isShowing()){
						return;
					}
					
					if(!m_App.getPrimaryStage().getScene().getWindow().isFocused()){
						return;
					}
					
					if(!(e instanceof MouseEvent)){
						return;
					}
					MouseEvent me = (MouseEvent)e;
					
					if(FxTools.isModalSwingDialogOpen()){
						return;
					}
					
					// The overview panel follows the pointer on every move or drag, even outside
					// the resize zone.
					if(me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_MOVED){
						m_OverviewPanel.trackMouse(me.getLocationOnScreen());
					}
					
					// Drag, enter and exit events are ignored unless a resize drag is active, so a
					// drag can only begin on an event like a press inside the zone.
					if((me.getID() == MouseEvent.MOUSE_DRAGGED 
							|| 
							me.getID() == MouseEvent.MOUSE_EXITED
							||
							me.getID() == MouseEvent.MOUSE_ENTERED
							) 
							&&
							!dragon){
						return;
					}
					
					// Inside any frame the image area cursor is used. Elsewhere m_LastCursor is
					// restored, but only for events where no button changed state (getButton is
					// 0).
					boolean containedInImageFrame = false;
					
					for(MainImageFrame imageFrame: m_ImageFrames) {
						final Point  mainp = imageFrame.getMainPanel().getLocationOnScreen();
						final Dimension dimp = imageFrame.getMainPanel().getSize();
						final Point mouse = new Point(me.getXOnScreen(), me.getYOnScreen());
						final Rectangle mainImagePanel = new Rectangle(mainp, dimp);
						if(mainImagePanel.contains(mouse)){
							containedInImageFrame = true;
						}
					}
					
					if(containedInImageFrame){
						setAppCursor(m_ImageAreaCursor);
					}else{
						if(me.getButton() == 0){
							setAppCursor(m_LastCursor);
						}
					}	
					
					final Point overp = m_OverviewPanel.getLocationOnScreen();
					final boolean left = SwingUtilities.isLeftMouseButton(me);
					
					
					//overview panel fix height of upper panel, this is well defined, carefully intrer with greet caution
					
					final int m_PanelWidth = (m_ImageAdjustmentDlg!=null) ? m_ImageAdjustmentDlg.m_PanelWidth : 264;
					int width = m_MainFrame.getWidth();
					final int buffer = 16;
					
					int resizeWidth = width - (m_PanelWidth + buffer);
					java.awt.Point widthP = new java.awt.Point(resizeWidth, 0);
					
					if(m_MainFrame.isShowing()){
				       SwingUtilities.convertPointToScreen(widthP, m_MainFrame);
					}
					
					if((left && dragon) || ((overp.y - 5 < me.getYOnScreen()) && (overp.y + 5 > me.getYOnScreen())
							&& (widthP.x>me.getXOnScreen())) ){
						
						cursor_changed = true;
						java.awt.Cursor cstatuschange = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
						
						setCursor(cstatuschange);
						
						
						
						if(left){
							if(!dragon){
								dragstart = me.getLocationOnScreen();
								origbounds = m_OverviewPanel.getBounds();
								dragon = true;
							}
							java.awt.Point dragpos = me.getLocationOnScreen();
							
							// Dragging up makes ydiff positive, so the overview's top rises and
							// its height grows by the same amount.
							int ydiff = dragstart.y - dragpos.y;
							
							java.awt.Rectangle bounds = new Rectangle(origbounds);
							
							bounds.y -= ydiff;
							bounds.height += ydiff;
							
							// The top may not move above the toolbar buffer's height, and the
							// height may not exceed the module height less that buffer.
							if(bounds.y < m_ToolBarBuffer.getHeight()){
								bounds.y = m_ToolBarBuffer.getHeight();
							}
							if(bounds.height > getHeight()-m_ToolBarBuffer.getHeight()){//theupper panel has its preferred height, push
								bounds.height = getHeight()-m_ToolBarBuffer.getHeight();
							}
							
							
							
							
							
							// Applied after the upper bound, so the 245 minimum always wins. For
							// example, y 500 and height 300 dragged down by 60 give height 240,
							// which is raised to 245 with y 555.
							if(bounds.height<245){
								int diff = 245 - bounds.height;
								bounds.height += diff;
								bounds.y -= diff;
							}
							
							
							// The width is the module width less the adjustment column. The frames
							// share what is left of the height by integer division: 900 minus a
							// 40-pixel toolbar minus a 300-pixel overview leaves 560, or 280 each
							// for two frames.
							final Dimension size = getSize();
							size.height -= m_ToolBarBuffer.getHeight();
				
							int adjustmentw = (m_ImageAdjustmentDlg!=null) ? m_ImageAdjustmentDlg.m_PanelWidth : 264;
							
							m_OverviewPanel.setPreferredSize(new Dimension(size.width - adjustmentw, bounds.height));
							final Dimension frameSize = new Dimension(size.width - adjustmentw , (size.height - bounds.height)/m_ImageFrames.size());
							
							m_ImageFrames.forEach(f -> f.getMainPanel().setPreferredSize(frameSize));
							
							m_UpperPanel.revalidate();
							m_OverviewPanel.revalidate();
							m_OverviewPanel.resize();
							
							// Keeps the chosen height on the overview panel.
							m_OverviewPanel.m_StoredHeight = bounds.height;
							
							// Consumed so the components under the pointer do not react to the
							// resize drag as well.
							me.consume();
												
							return;
						}else{
							// Without the left button the drag ends, but the resize cursor stays
							// while the pointer is in the zone.
							dragon = false;
						}
					}else{
						
						if(cursor_changed){
							cursor_changed = false;
							java.awt.Cursor cstatuschange = Cursor.getDefaultCursor();
							setCursor(cstatuschange);
						}
						dragon = false;
					}				
									
				} catch (Throwable ex) {
					RxLogWriter.LOG.error(ex);
					notsupported = true;
				}
				
			}
			
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		
		
		addComponentListener(new ModuleAdapter());
		
		
		// Done after the listeners above, using the final intracam listener field.
		registerPairedUnitListener(m_App, m_intracamControlListener);
		
		m_ToolBarBuffer = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ToolBarBuffer.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		m_ToolBarBuffer.setLayout(new BoxLayout(m_ToolBarBuffer, BoxLayout.X_AXIS));
		
		m_ToolBarBuffer.setAlignmentX(LEFT_ALIGNMENT);
		m_ToolBarBuffer.setAlignmentY(TOP_ALIGNMENT);
		
		
		// A width of 9999 lets the strip stretch sideways, while BoxLayout keeps it at the
		// toolbar's preferred height.
		final Dimension tbsize = new Dimension(9999, m_ToolBarPanel.getPreferredSize().height);
		
		
		m_ToolBarBuffer.setMaximumSize(tbsize);
		
		JPanel buffer_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buffer_panel.setOpaque(false);
		
			
		m_ToolBarBuffer.add(buffer_panel);
		
		// A component has one parent, so adding it to m_InnerYPanel next moves it there as the
		// first child.
		add(m_ToolBarBuffer, BorderLayout.NORTH);
		m_InnerYPanel.add(m_ToolBarBuffer,0);
		m_InnerYPanel.add(m_OverviewPanel);
		
		
		
		add(fullscreenmain);
		
        
        Border empty = BorderFactory.createEmptyBorder(0,1,4,1);
        Border rounded = RoundedBorder.createRoundedBorder(8, 1, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
        
        m_ToolBarPanel.setOpaque(true);
        
        m_ToolBarPanel.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
        
        m_ToolBarBuffer.add(m_ToolBarPanel);
        
        // Registers this module for persistence events; nothing in createUI unregisters it.
        PersistenceListenerManager.addPersistenceListener(this);
        
		m_CreateUIDone = true;
        
        
	}
	
	/**
	 * Volatile, and read by the toolkit mouse listener: m_ImageAreaCursor inside image frames,
	 * m_LastCursor elsewhere.
	 */
	volatile Cursor m_LastCursor = null;
	volatile Cursor m_ImageAreaCursor = null;
	
	/**
	 * Only logs hidden, resized and moved events; layout does not react to them.
	 */
	protected class ModuleAdapter extends ComponentAdapter
	{
		@Override
		public void componentHidden(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentHidden");
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentResized");
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentMoved");
		}
	}
	
	
}
