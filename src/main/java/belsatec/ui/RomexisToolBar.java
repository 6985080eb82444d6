/*
 * Builds and manages the application's toolbars: each main toolbar panel is registered under an
 * integer ID, then createToolBarPanel adds sub toolbar groups of buttons to it and records each
 * one as a ToolBarInfo in a shared static collection. Visibility of button panels, group titles
 * and button text is computed in layers: resetToolbars applies the default layout,
 * applyUserPermission applies restrictions carried in the user's permission bits, and
 * resetToGlobalSettings applies the user's saved ToolBarSettings. Right-click popup menus let the
 * user hide, show, customize or reset toolbars, and every change goes through saveChanges, which
 * writes the current state back as SettingItems. The static state depends on the single
 * RomexisToolBar instance created with the application, so the constructor must run before any
 * method that reads m_Instance.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.ToolBarSettings;
import belsatec.tools.ToolBarSettings.SettingItem;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import solmetra.types.CUser;

public class RomexisToolBar
{
	/**
	 * Main toolbar IDs (10 and up) each come with their own sub toolbar IDs (starting at 1), and
	 * only the main and sub pair identifies a sub toolbar, because sub values repeat across mains.
	 * encodeToolBarButton keeps 7 bits of each, so IDs must stay between 0 and 127. The fields are
	 * not final, and getMainToolBarName reads their current values by reflection.
	 */
	public static int TOOLBAR_MAIN_2DIMAGING_HORIZONTAL = 10;
	public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S1 = 1;
	public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S2 = 2;
	public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S3 = 3;
	public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S4 = 4;
	public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S5 = 5;
	public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S6 = 6;

	public static int TOOLBAR_MAIN_2DIMAGING_VERTICAL = 11;
	public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S1 = 1;
	public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S2 = 2;
	public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S3 = 3;
	public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S4 = 4;
	public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S5 = 5;
	public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S6 = 6;
	public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S7 = 7;

	public static int TOOLBAR_MAIN_2DIMAGING_TITLE = 12;
	public static int TOOLBAR_SUB_2DIMAGING_TITLE_S1 = 1;
	
	public static int TOOLBAR_MAIN_2DIMAGING_STUDY_TITLE = 13;
	public static int TOOLBAR_SUB_2DIMAGING_STUDY_TITLE_S1 = 1;
	
	public static int TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL = 14;
	public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S1 = 1;
	public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S2 = 2;
	public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S3 = 3;
	public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S4 = 4;
	public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S5 = 5;
	public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6 = 6;
	

	public static int TOOLBAR_MAIN_FILES_HORIZONTAL = 15;
	public static int TOOLBAR_SUB_FILES_HORIZONTAL_S1 = 1;
	public static int TOOLBAR_SUB_FILES_HORIZONTAL_S2 = 2;
	public static int TOOLBAR_SUB_FILES_HORIZONTAL_S3 = 3;
	public static int TOOLBAR_SUB_FILES_HORIZONTAL_S4 = 4;
	public static int TOOLBAR_SUB_FILES_HORIZONTAL_S5 = 5;
	public static int TOOLBAR_SUB_FILES_HORIZONTAL_S6 = 6;
	
	public static int TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL = 16;
	public static int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S1 = 1;
	public static int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S2 = 2;
	public static int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S3 = 3;
	
	public static int TOOLBAR_MAIN_SMILEDESIGN_VERTICAL = 17;
	public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S1 = 1;
	public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S2 = 2;
	public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S3 = 3;
	public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S4 = 4;
	public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S5 = 5;
	
	public static int TOOLBAR_MAIN_SMILEDESIGN_TITLE = 18;
	public static int TOOLBAR_SUB_SMILEDESIGN_TITLE_S1 = 1;
	
	public static int TOOLBAR_MAIN_CLINIC_HORIZONTAL = 19;
	public static int TOOLBAR_SUB_CLINIC_HORIZONTAL_S1 = 1;
	
	public static int TOOLBAR_MAIN_3DIMAGING_HORIZONTAL = 20;
	public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4 = 4;
	public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5 = 5;
	public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6 = 6;
	
	public static int TOOLBAR_MAIN_3DIMAGING_EXPLORER = 21;
	public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_RENDERER = 4;
	
	public static int TOOLBAR_MAIN_3DIMAGING_PANORAMIC = 22;
	public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_RENDERER = 6;
	
	public static int TOOLBAR_MAIN_3DIMAGING_IMPLANT = 23;
	public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S4 = 4;
	public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_RENDERER = 5;
	
	public static int TOOLBAR_MAIN_3DIMAGING_TMJ = 24;
	public static int TOOLBAR_SUB_3DIMAGING_TMJ_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_TMJ_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_TMJ_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_TMJ_RENDERER = 4;
	
	public static int TOOLBAR_MAIN_3DIMAGING_SURFACE = 25;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S4 = 4;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S5 = 5;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S6 = 6;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S7 = 7;
	public static int TOOLBAR_SUB_3DIMAGING_SURFACE_RENDERER = 8;
	
	public static int TOOLBAR_MAIN_3DIMAGING_SURGERY = 26;
	public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S4 = 4;
	public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S5 = 5;
	public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S6 = 6;
	public static int TOOLBAR_SUB_3DIMAGING_SURGERY_RENDERER = 7;
	
	public static int TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE = 27;
	public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_RENDERER = 4;
	
	public static int TOOLBAR_MAIN_3DIMAGING_JAWTRACKING = 28;
	public static int TOOLBAR_SUB_3DIMAGING_JAWTRACKING_RENDERER = 1;
	public static int TOOLBAR_SUB_3DIMAGING_JAWTRACKING_RECORDINGCONTROLS = 2;
	public static int TOOLBAR_SUB_3DIMAGING_JAWTRACKING_ANNOTAION = 3;
	
	public static int TOOLBAR_MAIN_CADCAM_HORIZONTAL = 29;
	public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S1 = 1;
	public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S2 = 2;
	public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S3 = 3;
	public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S4 = 4;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_HORIZONTAL = 30;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S1 = 1;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S2 = 2;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S3 = 3;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S4 = 4;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_VIEW = 31;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_VIEW_S1 = 1;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_VIEW_S2 = 2;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_MEASUREMENTS = 32;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_MEASUREMENTS_S1 = 1;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_PREPARATION = 33;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_PREPARATION_S1 = 1;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_ORIENTATION = 34;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_ORIENTATION_S1 = 1;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_ORIENTATION_S2 = 2;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_BASE = 35;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_BASE_S1 = 1;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_COMPARISON = 36;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_COMPARISON_S1 = 1;
	
	public static int TOOLBAR_MAIN_3DIMAGING_CEPH = 37;
	public static int TOOLBAR_SUB_3DIMAGING_CEPH_S1 = 1;
	public static int TOOLBAR_SUB_3DIMAGING_CEPH_S2 = 2;
	public static int TOOLBAR_SUB_3DIMAGING_CEPH_S3 = 3;
	public static int TOOLBAR_SUB_3DIMAGING_CEPH_RENDERER = 7;
	
	public static int TOOLBAR_MAIN_MODEL_ANALYZER_OUTCOME_SIMULATION = 38;
	public static int TOOLBAR_SUB_MODEL_ANALYZER_OUTCOME_SIMULATION_S1 = 1;	
	
	public static int TOOLBAR_MAIN_CADCAM_SIMULATION_VIEW = 39;
	public static int TOOLBAR_MAIN_CADCAM_SIMULATION_VIEW_S1 = 1;
	public static int TOOLBAR_MAIN_CADCAM_SIMULATION_VIEW_S2 = 2;
	
	/**
	 * Display names of the main toolbars, keyed by main ID, as passed to registerMainToolBar.
	 */
	public static Hashtable<Integer, String> m_ToolBarNames = new Hashtable<Integer, String>();
	/**
	 * Root component of each main toolbar, keyed by main ID. createToolBarPanel casts it to JPanel
	 * and adds each sub toolbar's mini item to it, and resetToolbars with no filter walks every
	 * key.
	 */
	public static Hashtable<Integer, Object> m_MainToolBars = new Hashtable<Integer, Object>();
	/**
	 * Every sub toolbar built by createToolBarPanel, in creation order. The same main and sub pair
	 * may appear more than once.
	 */
	public static ToolBarInfoCollection m_ToolbarInfos = new ToolBarInfoCollection();
    /**
     * Set by the constructor and read by the static methods to reach the application, the current
     * user and the settings store. The last instance constructed wins.
     */
    static RomexisToolBar m_Instance;
	IRxApplication m_App;
	CUser m_User;
	private IBaseProxy m_BaseProxy;
	ToolBarSettings m_ToolBarSettings;

    /**
     * Keeps the application and its base proxy and creates the ToolBarSettings store that saved
     * settings are loaded from and written to.
     */
    public RomexisToolBar(IRxApplication app)
    {
        m_Instance = this;
		m_App = app;
		m_BaseProxy = app.getBaseProxy();
        m_ToolBarSettings = new ToolBarSettings(m_BaseProxy);
    }
	
	
    /**
     * Looks for a primitive field of this class whose current static value equals mainID and
     * returns that field's name, for use in log messages. A value with no matching field comes
     * back as its decimal text, so 99 gives "99". Main IDs do not clash with the small sub ID
     * values, so the match is unique for mains, but for a shared value such as 1 the name returned
     * depends on the order getDeclaredFields yields.
     */
    public static String getMainToolBarName(int mainID)
    {
    	String name = mainID + "";
    	for(Field field : RomexisToolBar.class.getDeclaredFields())
    	{
    		if(field.getType().isPrimitive()) 
    		{ 
    			Object val = null;
    			try
				{
					val = field.get(null);
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.error(e);
				}
    			// field.get(null) boxes the int, and Integer.equals compares it with the autoboxed
    			// mainID. A field whose read failed leaves val null and is skipped.
    			if(val != null && val.equals(mainID))
    			{
    				return field.getName();
    			}
           }
    	}
    	return name;
    }
    
    
    /**
     * The settings store always gets the new user, even when it is null. For a null user the
     * method stops there and leaves the toolbars as they are.
     */
    public void setUser(CUser cuser) {
    	m_User = cuser;
        m_ToolBarSettings.setUser(cuser);
    	if(cuser == null) {
    		return;
    	}

		// The order matters because each step overrides the one before it: first the defaults for
		// all toolbars, then the panel restrictions from the permission bits, then the user's
		// saved layout, which also sets titles and button text.
		resetToolbars(-1, -1);

		for(int perm : cuser.getPermissions()) {
			applyUserPermission(perm);
		}
		
		resetToGlobalSettings(cuser, -1, -1);
	}


	/**
	 * Loads the saved SettingItems for the given main and sub (negative values select all) and
	 * applies them with decoration, so group titles and button text follow the saved flags as well
	 * as panel visibility.
	 */
	private static void resetToGlobalSettings(CUser cuser, int mainc, int subc) throws NumberFormatException {
		//	Now set saved custom settings...
		m_Instance.m_ToolBarSettings.setUser(cuser);
		LinkedList<SettingItem> l = m_Instance.m_ToolBarSettings.getSettingItems( mainc, subc);
		applyToolbarSettings(m_ToolbarInfos, l, true);
	}
	
	
	/**
	 * Same three layers as setUser, limited to one main and sub pair. createToolBarPanel calls it
	 * so a newly built toolbar shows the user's settings at once. With no instance or no user only
	 * the defaults are applied.
	 */
	private static void resetToolbar(int main, int sub) throws NumberFormatException {
		resetToolbars(main, sub);

		if(m_Instance != null && m_Instance.m_User != null) {
			for(int perm : m_Instance.m_User.getPermissions()) {
				applyUserPermission(perm);
			}
		}
		
		//	Now set saved custom settings...
		if(m_Instance != null && m_Instance.m_User != null) {
			resetToGlobalSettings(m_Instance.m_User, main, sub);
		}
	}


	/**
	 * Restores the default layout: every button panel, button and outer panel becomes visible
	 * again, and the group title and button text are chosen from perRow. A mainc of 0 or less
	 * covers every registered main toolbar. A subc of 0 or less covers every sub toolbar of those
	 * mains.
	 */
	private static void resetToolbars(int mainc, int subc) {
		//	First set default settings for the requested toolbars (all if mainc <= 0)...
		Set<Integer> resetIDs;
		// keySet is a live view of the hashtable, and the loop below only reads toolbar infos, so
		// the set is not changed while it is being iterated.
		if(mainc <= 0) {
			resetIDs = m_MainToolBars.keySet();
		} else {
			resetIDs = new HashSet<Integer>();
			resetIDs.add(mainc);
		}
		
		for(Integer panelID : resetIDs) {
			LinkedList<ToolBarInfo> tbs = m_ToolbarInfos.getToolbarInfos(panelID, -1);
			// A JavaFX main toolbar has no Swing panels; RomexisFxToolBar resets its groups.
			if(tbs.isEmpty() || !(m_MainToolBars.get(panelID) instanceof JPanel)) {
				continue;
			}
			// The first info in creation order holds the mini item that stands in for the whole
			// main toolbar while all of its sub toolbars are hidden.
			int firstsubid = tbs.getFirst().subID;
			
			// Any exception during one pass restarts the whole pass for this main toolbar after
			// 100 ms, up to 10 tries. The steps only set visibility and borders, so repeating them
			// does no harm. After the last failed try the method moves on to the next main.
			int retry = 10;
			do {
				try {
					for(ToolBarInfo tb : tbs) {
						//	Hide the "hidden toolbar" entry of the first sub toolbar
						if(tb.subID == firstsubid) {
							// This runs before the sub filter, so the mini item is hidden even
							// when only another sub toolbar of this main is being reset.
							tb.mini.setVisible(false);
						}

						if(subc > 0 && subc != tb.subID) {
							continue;
						}
						
						// perRow picks the defaults. For 0 both text and title are shown. For 2 or
						// more only the title is shown. For 1 and -1 neither is shown, and for -2
						// or less neither is shown either. So -3 starts with showButtonText set
						// from the first test and then has it cleared by the third.
						boolean showGroupTitle = true;
						boolean showButtonText = false;
						if(tb.perRow < 1 && tb.perRow != -1) {
							showButtonText = true;
						}
						if(tb.perRow == 1 || tb.perRow == -1) {	//	Disabled
							showGroupTitle = false;
						}
						if(tb.perRow < -1) {
							showButtonText = false;
							showGroupTitle = false;
						}
						
						// The small X or Y mode of the application always hides the button text,
						// whatever the layout.
						if(m_Instance != null && (m_Instance.m_App.isInSmallXMode() || m_Instance.m_App.isInSmallYMode())) {
							showButtonText = false;
						}
						// In viewer mode the title is dropped for every layout except grids with
						// perRow below -1, which already have none.
						if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && tb.perRow >= -1) {
							showGroupTitle = false;
						}
						if(tb.showTitle == false) {
							showGroupTitle = false;
						}
						
						toggleButtonTextAndGroupTitle(tb, showGroupTitle, showButtonText);
						
						for(JPanel p : tb.panels) {
							p.setVisible(true);
							if(p instanceof TextButtonPanel) {
								TextButtonPanel btp = (TextButtonPanel) p;
								btp.m_FakeButton.setVisible(true);
							}
						}
						for(Object p : tb.buttons) {
							if(p instanceof AbstractButton) {
								((AbstractButton) p).setVisible(true);
							}
						}

						tb.panel.setVisible(true);
					}
					// Setting retry to 0 ends the loop after a pass with no exception.
					retry = 0;
				}
				catch (Exception e) {
					RxLogWriter.LOG.error("Caught an exception while reseting toolbars! Retry in 100 ms" , e);
					RxLogWriter.LOG.catching(e);
					try {Thread.sleep(100);} catch (Exception e1) {}
					--retry;
				}
			} while(retry > 0);
		}
	}
	

	/**
	 * Only permission values above 65536 are used. createSettingItemFromBits turns them into a
	 * main, sub and panel visibility setting, which matches encodeToolBarButton putting main and
	 * sub above bit 17. A value that fails to decode is logged and skipped, so the remaining
	 * permissions still apply.
	 */
	private static void applyUserPermission(int perm) {
		//	Only permission values above 65536 carry toolbar settings
		if(perm <= 65536)		return;
		try {
			SettingItem si = ToolBarSettings.createSettingItemFromBits(perm);
			// toggleDecor is false, so a permission can hide or show button panels but leaves
			// titles and button text alone.
			applyToolbarSettings(m_ToolbarInfos, Arrays.asList(new SettingItem[]{si}), false);
		}
		catch (Exception e) {
			RxLogWriter.LOG.error("Failed to apply user permission settings",e);
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Applies each SettingItem to every matching ToolBarInfo: panel number idx takes its
	 * visibility from the item's bit for idx. A negative sub ID in the item matches all sub
	 * toolbars of its main. Infos without panels are skipped.
	 */
	public static void applyToolbarSettings(ToolBarInfoCollection tbic, List<SettingItem> settings, boolean toggleDecor) {
		
		for(SettingItem si : settings) {
			int mainID = si.getMainID();
			int subID = si.getSubID();
			
			// Duplicate infos for the same main and sub all get the same setting, so every copy of
			// a toolbar stays consistent.
			LinkedList<ToolBarInfo> tbis = tbic.getToolbarInfos(mainID, subID);
			for(ToolBarInfo tbi : tbis) {
				if(tbi.panels!=null) {
					for(int idx=0; idx<tbi.panels.size(); idx++) {
						JPanel p = tbi.panels.get(idx);
						boolean visible = si.isPanelVisibe(idx);
						p.setVisible(visible);
					}
					
					// The saved title and text flags are still overruled where the layout cannot
					// show them: no text in small Y mode, no title for grids below -1, and no
					// title in viewer mode otherwise.
					if(toggleDecor) {
						boolean showGroupTitle = si.isShowGroupTitle();
						boolean showButtonText = si.isShowButtonText();
						if(UITools.isInSmallYMode()) {
							showButtonText = false;
						}
						if(tbi.perRow < -1) {
							showGroupTitle = false;
						}
						if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && tbi.perRow >= -1) {
							showGroupTitle = false;
						}
						
						toggleButtonTextAndGroupTitle(tbi, showGroupTitle, showButtonText);
					}
				}
			}
		}
	}
	
	/**
	 * Packs a toolbar button reference into one int: bits 25 to 31 hold the main ID, bits 18 to 24
	 * the sub ID, and the low 16 bits hold a single bit for the panel index. For example main 10,
	 * sub 2 and panel 3 give 335544320 + 524288 + 8 = 336068616.
	 */
	public static int encodeToolBarButton(int maintoolbar,int subtoolbar,int panel) {
		int bits = (maintoolbar & 0x7F) << 25;
		bits = bits | ((subtoolbar & 0x7F) << 18);
		// & binds tighter than |, so only the shifted panel bit is masked. A panel index of 16 or
		// more therefore sets no bit.
		bits = bits | (1 << panel) & 0x0000FFFF;
		return bits;
	}
	
	/**
	 * Records the root under panelID and, if it is a JPanel, gives it a right-click menu for all
	 * of that main's sub toolbars. Must be called with a JPanel root before createToolBarPanel
	 * uses the same panelID, because that method casts the stored root and adds to it.
	 */
	public static void registerMainToolBar(Object root, final int panelID, String toolBarName) {
		m_MainToolBars.put(panelID, root);
        m_ToolBarNames.put(panelID, toolBarName);
        
        if(root instanceof JPanel) {
        	final JPanel panel = (JPanel) root;
        	MouseAdapter ma = new MouseAdapter()
        	{
        	 @Override
        	public void mouseClicked(MouseEvent me) {
        	    // Platforms differ on which mouse event is the popup trigger, so clicked, pressed
        	    // and released all route to mouseReleased, which checks isPopupTrigger itself.
        	    if (me.isPopupTrigger())
        	      mouseReleased(me);
        	    }
        	  
        	  // The copied event keeps the original's source, position, modifiers and trigger
        	  // flag, so mouseReleased sees it as the same trigger.
        	  public void mousePressed(MouseEvent me) {
        	    if (me.isPopupTrigger())
        	      mouseReleased(new MouseEvent((Component) me.getSource(), me
        	          .getID(), me.getWhen(), me.getModifiers(), me.getX(), me
        	          .getY(), me.getClickCount(), me.isPopupTrigger()));
        	  }
        	  @Override
			public void mouseReleased(MouseEvent me)
        	  {
        		// A known user without permission 22 gets no menu at all. With no instance or no
        		// user the menu is still shown.
        		if(m_Instance!=null && m_Instance.m_User!=null && !m_Instance.m_User.hasPermission(22)) {
  					return;
  				}
	        	if(me.isPopupTrigger())
	        	{
		          	// The sub toolbar list is fetched when the menu opens, so toolbars created
		          	// after registration are included.
		          	final LinkedList<ToolBarInfo> tbs =m_ToolbarInfos.getToolbarInfos( panelID, -1);
		          	if(tbs.isEmpty()){
		          		RxLogWriter.LOG.debug("registerMainToolBar:MouseListener:no sub toolbars");
		          		return;
		          	}

	        		JPopupMenu toolbars = new JPopupMenu();
	        		JMenu it = new JMenu(ResBase.L_TOOLBAR_TOOLBARS);
	        		JMenuItem ha = new JMenuItem(ResBase.L_TOOLBAR_HIDE_ALL);
	        		ha.addActionListener(new ActionListener(){
	        			@Override
						public void actionPerformed(ActionEvent ae)
	        			{
	        				//	Hide all toolbars of this panel...
	        				int firstsubid = tbs.getFirst().subID;
	        				for(ToolBarInfo tb : tbs) {
								tb.panel.setVisible(false);
								if(tb.subID==firstsubid) { 
									tb.mini.setVisible(true);
								}
							}
	        				saveChanges();
	        			}
	        		});
	        		JMenuItem sa = new JMenuItem(ResBase.L_TOOLBAR_SHOW_ALL);
	        		sa.addActionListener(new ActionListener(){
	        			@Override
						public void actionPerformed(ActionEvent ae)
	        			{
	        				//	Show all toolbars of this panel...
	        				int firstsubid = tbs.getFirst().subID;
	        				for(ToolBarInfo tb : tbs) {
								tb.panel.setVisible(true);
								if(tb.subID==firstsubid) { 
									tb.mini.setVisible(false);
								}
							}
	        				saveChanges();
	        			}
	        		});
	        		
	        		it.add(ha);
	        		it.add(sa);
	        		
	        		//	Find how many unique toolbar parts there are, so we can decide if to show
	        		//	multiple tabs later...
	        		LinkedList<Integer> added = new LinkedList<Integer>();
	        		// Counts distinct sub IDs so that the per-toolbar checkboxes are offered only
	        		// when there is more than one to pick from.
	        		for(final ToolBarInfo tb : tbs) {
						if(!added.contains(new Integer(tb.subID))) {
							added.add(new Integer(tb.subID));
						}
	        		}
	        		int unique = added.size();
	        		
	        		//	and now add to menu...
	        		added = new LinkedList<Integer>();
	        		// A checkbox is created for every info, but only the first info of each sub ID
	        		// goes into the menu, so duplicate infos do not produce duplicate entries.
	        		if(unique > 1) {
	        			it.addSeparator();
		        		for(final ToolBarInfo tb : tbs) {
		        			final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(tb.title);
		        			if(tb.panel.isVisible()) {
		        				mi.setSelected(true);
		        			} else { 
		        				mi.setSelected(false);
		        			}
		        			mi.addActionListener(new ActionListener(){
		        				@Override
								public void actionPerformed(ActionEvent ae)
		        				{
		        					// After a toggle the mini item is shown only when no sub
		        					// toolbar of this main remains visible.
		        					if(mi.isSelected()) { 
		        						tb.panel.setVisible(true);
		        					} else {
		        						tb.panel.setVisible(false);
		        					}
		        					boolean allhidden = true;
		        					for(ToolBarInfo tbc : tbs) { 
		        						if(tbc.panel.isVisible()) {
		        							allhidden = false;
		        							break;
		        						}
		        					}
		        					if(allhidden) { 
		        						tbs.getFirst().mini.setVisible(true);
		        					} else {
		        						tbs.getFirst().mini.setVisible(false);
		        					}
		        					saveChanges();
		        				}
		        			});
		        			if(!added.contains(new Integer(tb.subID))) {
		        				it.add(mi);
		        				added.add(new Integer(tb.subID));
		        			}
		        		}
	        		}
	        		toolbars.add(it);
	        		JMenuItem reset = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBARS);
	          		reset.addActionListener(new ActionListener(){
	        			@Override
						public void actionPerformed(ActionEvent ae)
	        			{
	        				// Resets every sub toolbar of this main and applies the permission
	        				// bits again, but does not reload saved settings. saveChanges then
	        				// stores the reset state, replacing what was saved before.
	        				resetToolbars(panelID, -1);

	        				//	Reapply the user's permission restrictions...
	        				if(m_Instance!=null && m_Instance.m_User!=null) {
		        				for(int perm : m_Instance.m_User.getPermissions()) {
									applyUserPermission(perm);
								}
	        				}
	        				
	        				saveChanges();
	        			}
	        		});
	        		
	        		toolbars.addSeparator();
	        		toolbars.add(reset);
	        		if(panel!=null) {
		        		// A HidingPanel stored in the panel's client property adds an item that
		        		// turns hiding on or off; its label depends on the current m_Hiding state.
		        		final HidingPanel is_hiding= (HidingPanel) panel.getClientProperty("Romexis.HidingToolBar");
		        		if(is_hiding!=null) {
		      				final JMenuItem hiding = new JMenuItem(is_hiding.m_Hiding?ResBase.L_TURN_HIDING_OFF:ResBase.L_TURN_HIDING_ON);
		        			hiding.addActionListener(new ActionListener() {
		        				@Override
								public void actionPerformed(ActionEvent ae) {
		        					is_hiding.toggleHiding();
		        				}
			        		});
		        			toolbars.add(hiding);
		        		}
	        		}
	        		toolbars.show((Component)me.getSource(), me.getX(), me.getY());
	        	}
	        }};
	        
	        if(panel!=null) {
	        	panel.addMouseListener(ma);
	        	// When the panel is placed in a parent and has a HidingPanel property, the parent
	        	// also gets the popup listener, so right-clicks on the surrounding area open the
	        	// same menu.
	        	panel.addHierarchyListener(new HierarchyListener() {
					@Override
					public void hierarchyChanged(HierarchyEvent arg0) {
						if(panel.getParent()==null) return;
						final HidingPanel is_hiding= (HidingPanel) panel.getClientProperty("Romexis.HidingToolBar");
	        			if(is_hiding!=null) {
	        				panel.getParent().addMouseListener(ma);
	        			}
					}
	        	});
	        		
	        }
	        
        }
	}
    
    /**
     * Turns the current on-screen state of every toolbar into SettingItems and saves them for the
     * current user. Requires m_Instance. A failed save is logged and the in-memory settings stay
     * updated.
     */
    static void saveChanges() {
    	LinkedList<ToolBarInfo> tbis_orig = m_ToolbarInfos.getToolbarInfos();
    	LinkedList<ToolBarInfo> tbis = new LinkedList<ToolBarInfo>();
    	// Keeps only the first info for each main and sub pair, the same one the popup menus show,
    	// so duplicates cannot write conflicting items.
    	compare: for (ToolBarInfo tbi : tbis_orig) {
    		for (ToolBarInfo tbi2 : tbis) {
    			if(tbi.mainID==tbi2.mainID && tbi.subID==tbi2.subID) {
    				continue compare;
    			}
			}
    		tbis.add(tbi);
		}
    	for(ToolBarInfo tbi : tbis) {
			SettingItem si = toolBarInfoToSettingItem(tbi);
			if(si!=null) {
				m_Instance.m_ToolBarSettings.putSettingItem(si);
			}
		}
		
		try
		{
			m_Instance.m_ToolBarSettings.saveSettings();
			RxLogWriter.LOG.debug("RomexisToolBar:saveChanges:saved succesfully:"+m_Instance.m_ToolBarSettings.getAllSettingItems().size());
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.info("RomexisToolBar:error saving changes:"+ex);
			RxLogWriter.LOG.catching(ex);
		}
    }
    
    /**
     * Reads the visibility of each button panel into the item by index. The button text flag is
     * taken from the second child of the first button panel, and only for layouts that can show
     * text (perRow below 1, but not -1); otherwise it is stored as false. The group title flag is
     * stored as whether the outer panel has a border, because toggleButtonTextAndGroupTitle and
     * the border menu item remove the border whenever the title is hidden.
     */
    static SettingItem toolBarInfoToSettingItem(ToolBarInfo tbi) {
    	SettingItem si = new SettingItem(tbi.mainID, tbi.subID, tbi.button_ids);
		if(tbi!=null && tbi.panels!=null) {
			for(int c=0; c<tbi.panels.size(); c++) {
				JPanel p = tbi.panels.get(c);
				boolean visible = p.isVisible();
				si.setPanelVisibe(c, visible);
			}
			Component title = null;
			if(tbi!=null && tbi.panels!=null && tbi.panels.size()>0 && tbi.panels.get(0).getComponentCount()>1) {
				title = tbi.panels.get(0).getComponent(1);
			}
			boolean titlevisible = false;
			if(tbi.perRow<1 && tbi.perRow!=-1 && title!=null) {
				titlevisible = title.isVisible();
			}
			boolean hasborder = false;
			if(tbi.panel!=null) {
				hasborder = tbi.panel.getBorder() != null;
			}
			si.setShowButtonText(titlevisible);
			si.setShowGroupTitle(hasborder);
			
			return si;
		}
		return null;
	}


	/**
	 * Child 0 of the outer panel is the label panel added by createToolBarPanel. Child 1 of each
	 * button panel is the part toggled as button text throughout this class.
	 */
	private static void toggleButtonTextAndGroupTitle(ToolBarInfo tb, boolean showGroupTitle, boolean showButtonText) {
		Component title = tb.panel.getComponent(0);
		if(!showGroupTitle) { 
			title.setVisible(false);
		} else {
			title.setVisible(true);
		}
		/*
		 * Without the group title the border is dropped too,
		 * so no empty space is left above the toolbar.
		 */
		if(!showGroupTitle) {
			tb.panel.setBorder(null);
		} else {
			Border outer = BorderFactory.createEmptyBorder(1,2,2,1);
			tb.panel.setBorder(outer);
		}
		// Every button panel in the group gets the same setting, so the text is shown for all
		// buttons or for none.
		for(JPanel p : tb.panels) {
			if(showButtonText) {
				p.getComponent(1).setVisible(true);
			} else {
				p.getComponent(1).setVisible(false);
			}
		}
	}
	
	/**
	 * Draws the button's icon at its own size into an ARGB image, then scales it to 16x16 at x =
	 * 10 in a 26x16 image, leaving a 10 pixel transparent margin on the left for the customize
	 * menu entries. Returns null when the button has no icon.
	 */
	public static ImageIcon getScaledIcon(AbstractButton but) {
		Icon myIcon = but.getIcon();
		if(myIcon==null) {
			return null;
		}
		
		BufferedImage b = new BufferedImage(myIcon.getIconWidth(), myIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		myIcon.paintIcon(but, b.createGraphics(), 0,0);
		
		BufferedImage bn = new BufferedImage(26, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bn.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(b,10,0,16,16,null);
		g2.dispose();
		ImageIcon newi = new ImageIcon(bn);
		return newi;
	}
	
	public static ImageIcon getScaledIcon(Icon myIcon) {
		return getScaledIcon(myIcon, 10);
	}
	
	/**
	 * Same scaling for any icon, using a new JButton as the paint target. The result is 16 +
	 * xoffset pixels wide, so the default offset of 10 gives 26x16.
	 */
	public static ImageIcon getScaledIcon(Icon myIcon, int xoffset) {
		BufferedImage b = new BufferedImage(myIcon.getIconWidth(), myIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		myIcon.paintIcon(new JButton(), b.createGraphics(), 0,0);
		
		BufferedImage bn = new BufferedImage(16+xoffset, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bn.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(b,xoffset,0,16,16,null);
		g2.dispose();
		ImageIcon newi = new ImageIcon(bn);
		return newi;
	}
	

	/**
	 * 
	 * @param title - the title text
	 * @param buttons - the buttons to add to panel
	 * @param perRow - how many buttons per row (0 - horizontal, 1 - vertical)
	 * @return a JPanel with those buttons and a title label
	 */
	public static JPanel createToolBarPanel(String title, LinkedList<AbstractButton> buttons, int perRow, int panelID, int subParID, boolean dark, boolean showTitle) {
	    // Delegates with null button IDs, which makes the IDs the button positions 0, 1, 2 and so
	    // on.
	    return createToolBarPanel( title, buttons, null, perRow, panelID, subParID, dark, showTitle);
	}
	
	/**
	 * 
	 * @param title - the title text
	 * @param buttons - the buttons to add to panel
	 * @param perRow - how many buttons per row (0 - horizontal, 1 - vertical)
	 * @return a JPanel with those buttons and a title label
	 */
	public static JPanel createToolBarPanel(String title, final LinkedList<AbstractButton> buttons, int[] button_ids, int perRow, final int panelID, final int subParID, boolean dark, boolean showTitle) {
		// The IDs are stored in the ToolBarInfo and passed to the SettingItem, so each button
		// keeps a stable number in the saved settings.
		if(button_ids==null) {
			RxLogWriter.LOG.debug("RomexisToolBar:createToolBarPanel:creating button_ids:"+buttons.size());
			button_ids = new int[buttons.size()];
			for(int i=0; i<button_ids.length; i++) {
				button_ids[i] = i;
			}
		}
		
	    // The toolbar is nested: the outer panel holds the label panel at child 0 and a wrapper at
	    // child 1, and the wrapper holds the inner panel with one TextButtonPanel per button.
	    // Other methods rely on these child positions.
	    JPanel inputButtonPanelO =	PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
	    inputButtonPanelO.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
	    
	    JPanel inputButtonPanelIO = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
	    JPanel inputButtonPanelI = new JPanel();
	    // Grids and vertical layouts stack rows on the Y axis. perRow 0 and -1 place the buttons
	    // side by side on the X axis.
	    inputButtonPanelI.setLayout(new BoxLayout(inputButtonPanelI, (perRow!=0 && perRow!=-1)?BoxLayout.Y_AXIS:BoxLayout.X_AXIS));
	    inputButtonPanelI.setAlignmentX(0f);
	    inputButtonPanelI.setAlignmentY(0f);
	    
	    inputButtonPanelI.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
	    inputButtonPanelIO.setOpaque(false);
	    inputButtonPanelO.setOpaque(false);
	    inputButtonPanelI.setOpaque(false);
	    
	    final ArrayList<JPanel> panels = new ArrayList<JPanel>();
	    
	    // perRow of 1 or more means that many buttons per row, and a value below -2 means a spaced
	    // grid of -perRow per row, so -3 gives rows of 3. Values 0, -1 and -2 give a single
	    // horizontal strip.
	    int cperrow = perRow;	//	number per row...
	    if(perRow < -2) {
	    	cperrow = -perRow;
	    }
	    
	    if(cperrow > 0) {
	    	inputButtonPanelI.setAlignmentX(0.5f);
	    	
	    	//	Do each row
	    	for(int b = 0; b < buttons.size(); ) {
		    	JPanel row = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
		    	row.setOpaque(false);
	    		for(int i=0; i < cperrow && b < buttons.size(); i++, b++) {
	    			//	Leading gap at the start of each row
	    			if(i==0) {
	    				// Each row starts with a strut of 16 pixels, or 8 for the vertical smile
	    				// design toolbar.
	    				if(panelID == TOOLBAR_MAIN_SMILEDESIGN_VERTICAL) {
	    					row.add(Box.createHorizontalStrut(8));
	    				} else {
	    					row.add(Box.createHorizontalStrut(16));
	    				}
	    			}
	        		AbstractButton button = buttons.get(b);
	        		TextButtonPanel tp = new TextButtonPanel(button, inputButtonPanelI);
	        		panels.add(tp);
	        		tp.setBorder(BorderFactory.createEmptyBorder(1,1,0,1));
	        		
	        		tp.setTitlePanelVisible(false);
	        		//	Add single panel...
	        		row.add(tp);
	        		
	        		//	Add a small gap
	        		if(perRow < -2 && b < buttons.size()-1) { 
	        			// In spaced grids an 8 pixel gap follows every button except the very last
	        			// one, which includes the last button of each full row.
	        			row.add(Box.createHorizontalStrut(8));
	        		}
	    		}

	    		// Capping a row at its preferred size stops BoxLayout from stretching the buttons,
	    		// and the glue on both sides centers the row.
	    		Dimension d = row.getPreferredSize();
	    		row.setMaximumSize(d);
	    		row.setAlignmentX(0f);
	    		inputButtonPanelI.add(Box.createHorizontalGlue());
	    		inputButtonPanelI.add(row);
	    		inputButtonPanelI.add(Box.createHorizontalGlue());
	    		if(perRow < -2) {
		    		//	Add a small gap
	    			inputButtonPanelI.add(Box.createVerticalStrut(8));
	    		}
	    	}
	    	
    		// Removes the 8 pixel vertical gap added after the final row, so grids have no
    		// trailing space.
    		if(perRow < -2  && inputButtonPanelI.getComponentCount() > 0) {	//	remove last strut
    			inputButtonPanelI.remove(inputButtonPanelI.getComponentCount() - 1);
    		}

	    } else {
        	inputButtonPanelI.add(Box.createHorizontalGlue());
        	for( AbstractButton button : buttons){
        		// Double click is allowed in the compact layout (-1) or when a button sets its own
        		// allow-double-click client property.
        		boolean allowDoubleClick = perRow == -1;
        		if(button.getClientProperty("Romexis.allowDoubleClick")!=null) {
        			allowDoubleClick = true;
        		}
        		JPanel tp = new TextButtonPanel(button, inputButtonPanelI, false, dark, allowDoubleClick);
        		panels.add(tp);
        		// The compact layout drops the button panel's border and its text. Small X or Y
        		// mode drops the text for every layout in this branch.
        		if(perRow==-1) {
        			tp.setBorder(null);
        			Component s = tp.getComponent(1);
            		s.setVisible(false);
        		}
        		if(m_Instance != null && (m_Instance.m_App.isInSmallXMode() || m_Instance.m_App.isInSmallYMode())) {
        			Component s = tp.getComponent(1);
            		s.setVisible(false);
        		}
        		inputButtonPanelI.add(tp);
        		if(perRow==-1) {
        			inputButtonPanelI.add(Box.createHorizontalStrut(8));
        		}
        	}
        	inputButtonPanelI.add(Box.createHorizontalGlue());
        }
	    // The same 1,2,2,1 empty border is used wherever a group title is shown. The outer panel
	    // loses it for vertical, compact and grid layouts, matching the hidden group title there.
	    Border outer = BorderFactory.createEmptyBorder(1,2,2,1);
	    //	Vertical and compact toolbars get no outer border
	    if(perRow == 1 || perRow <= -1) {
	    	inputButtonPanelO.setBorder(null);
	    } else {
	    	inputButtonPanelO.setBorder(outer);
	    }
	    // Grids and vertical layouts get 2 pixels of padding all round, horizontal strips only 1
	    // pixel on each side.
	    Border inner2 = (perRow!=0 && perRow!=-1)?BorderFactory.createEmptyBorder(2,2,2,2):BorderFactory.createEmptyBorder(0,1,0,1);
        inputButtonPanelI.setBorder(inner2);
        inputButtonPanelIO.setBorder(outer);

        inputButtonPanelIO.add(inputButtonPanelI);
        
        
        // Builds the customization popup every time it opens, so each checkbox reflects the
        // current visibility. The menu is reached through edit_popup below.
        AbstractAction action = new AbstractAction()
        {
        	private static final long serialVersionUID = 1L;


        	@Override
			public void actionPerformed(ActionEvent ae)
        	{
        		// As with the main toolbar menu, a known user without permission 22 gets no menu.
        		if(m_Instance!=null && m_Instance.m_User!=null && !m_Instance.m_User.hasPermission(22)) {
        			return;
        		}
        		
		    	//	Create popup menu
		    	JPopupMenu menu = new JPopupMenu();
		    	final JCheckBoxMenuItem m1 = new JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_LABELS);
		    	// Show labels applies only to the plain horizontal layout (perRow 0), and its
		    	// state is read from the first button panel. For other layouts it is disabled and
		    	// left out of the menu.
		    	if(perRow==0)
		    	{
		    		Component s = panels.get(0).getComponent(1);
		    		if(s.isVisible()) {
		    			m1.setSelected(true);
		    		} else {
		    			m1.setSelected(false);
		    		}
		    	} else {
		    		m1.setSelected(false);
		    		m1.setEnabled(false);
		    	}
		    	m1.addActionListener(new ActionListener()
		    	{
        			@Override
					public void actionPerformed(ActionEvent ae)
		        	{
		        		LinkedList<ToolBarInfo> tbs =m_ToolbarInfos.getToolbarInfos( panelID, -1);
		        		for(ToolBarInfo tb : tbs){		        		
			        		for(JPanel p : tb.panels)
				        	{
				        		Component s = p.getComponent(1);
				        		s.setVisible(m1.isSelected());
				        	}
		        		}
		        		saveChanges();
		        	}
		    	});
		    	
		    	final JMenuItem m2 = new JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_BORDERS);
		    	// Show borders is disabled for vertical, compact and grid layouts. Both this item
		    	// and show labels change every sub toolbar of the same main, not only this one.
		    	if(perRow==1 || perRow <= -1 ) {
		    		m2.setSelected(false);
		    		m2.setEnabled(false);
		    	}
		    	m2.addActionListener(new ActionListener()
		    	{
        			@Override
					public void actionPerformed(ActionEvent ae)
		        	{
		        		LinkedList<ToolBarInfo> tbs =m_ToolbarInfos.getToolbarInfos( panelID, -1);
		        		for(ToolBarInfo tb : tbs) {
			        		Component title = tb.panel.getComponent(0);
			        		if(m2.isSelected()) {
			        			title.setVisible(true);
			        			Border outer = BorderFactory.createEmptyBorder(1,2,2,1);
			        			tb.panel.setBorder(outer);
			        		} else {
			        			title.setVisible(false);
			        			tb.panel.setBorder(null);
			        		}
		        		}
		        		saveChanges();
		        	}
		    	});
		    	
		    	// The border checkbox takes its state from whether this group's label panel is
		    	// currently visible.
		    	Component title = inputButtonPanelO.getComponent(0);
		    	if(title.isVisible())
		    		m2.setSelected(true);
		    	else 
		    		m2.setSelected(false);
		    	if(m1.isEnabled()) {
		    		menu.add(m1);
		    	}
		    	if(m2.isEnabled()) {
		    		menu.add(m2);
		    	}		    	
		    	if(m1.isEnabled() || m2.isEnabled()) {
		    		menu.addSeparator();
		    	}
                JMenu m3 = new JMenu(ResBase.L_TOOLBAR_CUSTOMIZE);
		    	if(buttons!=null)
		        {
		        	int count = 0;
		        	// One checkbox per button, in the order of the panels list, so count is also
		        	// the index used in SettingItem panel bits.
		        	for(AbstractButton but : buttons)
		        	{
		        		ImageIcon newi = getScaledIcon(but);
		        		String btitle = (String) but.getClientProperty("Romexis.ButtonTitle");
		        		if(btitle==null) {
		        			btitle=but.getToolTipText();
		        		}
		        		final JCheckBoxMenuItem bi = new JCheckBoxMenuItem(btitle, newi);
		        		final int cur = count;
		        		bi.addActionListener(new ActionListener()
		        	    {
		        			@Override
							public void actionPerformed(ActionEvent ae)
			        		{
		        				but.setVisible(bi.isSelected());
		        				
		        				// The change is applied to the same index in every info registered
		        				// for this main and sub pair, so duplicate copies of the toolbar
		        				// change too. Infos with fewer panels are skipped.
		        				LinkedList<ToolBarInfo> tbis = m_ToolbarInfos.getToolbarInfos(panelID, subParID);
		        				RxLogWriter.LOG.debug("RomexisToolBar:createToolBarPanel:ActionListener:editing toolbars:"+getMainToolBarName(panelID)+":"+subParID+":"+tbis.size());
		        				for(ToolBarInfo tbi : tbis) {
		        					if(cur < tbi.panels.size()) {
		        						tbi.panels.get(cur).setVisible(bi.isSelected());
		        					}
		        				}
		        				saveChanges();
			        		}
		        	    });
		        		// A button counts as shown only when both the button and its panel are
		        		// visible, since either one may have been hidden by settings or
		        		// permissions.
		        		if(but.isVisible() && panels.get(count).isVisible()) {
		        			bi.setSelected(true);
		        		} else {
		        			bi.setSelected(false);
		        		}
		        		m3.add(bi);
		        		count++;
		        	}
		        }
		    	menu.add(m3);
		    	menu.addSeparator();
		    	
		    	JMenuItem reset = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBAR);
		    	reset.addActionListener(new ActionListener()
		    	{
        			@Override
					public void actionPerformed(ActionEvent ae)
		        	{
		        		// Resets only this sub toolbar, applies the permission bits again and
		        		// saves. Saved settings are not reloaded, so the reset layout replaces
		        		// them.
		        		resetToolbars(panelID, subParID);

		        		//	Reapply the user's permission restrictions...
		        		if(m_Instance!=null && m_Instance.m_User!=null) {
			        		for(int perm : m_Instance.m_User.getPermissions()) {
								applyUserPermission(perm);
							}
	        			}
		        		saveChanges();
		        	}
		    	});
		    	menu.add(reset);
		    	
		    	menu.show((Component) ae.getSource(),8,8);
		    	
	        }
	    };
        JPanel lp = getLabelPanel(title, true, action);
       
        // The popup opens on a right-click over the inner or outer panel. Button panels that
        // report isPopupButton are skipped, so buttons with their own popup keep it.
        MouseAdapter edit_popup = new MouseAdapter() {
        	 @Override
        	public void mouseClicked(MouseEvent me) {
        	    if (me.isPopupTrigger()) {
        	    	if(me.getSource() instanceof TextButtonPanel) {
        	    		TextButtonPanel buttonPanel = (TextButtonPanel)me.getSource();
        	    		if(buttonPanel != null && buttonPanel.isPopupButton()) {
        	    			return;
        	    		}
        	    	}
        	    	action.actionPerformed(new ActionEvent(me.getSource(),me.getID(),null));
        	    }
        	}
        	  
        	public void mouseReleased(MouseEvent me) {
        	    if (me.isPopupTrigger()) {
        	    	if(me.getSource() instanceof TextButtonPanel) {
        	    		TextButtonPanel buttonPanel = (TextButtonPanel)me.getSource();
        	    		if(buttonPanel != null && buttonPanel.isPopupButton()) {
        	    			return;
        	    		}
        	    	}
        	    	action.actionPerformed(new ActionEvent(me.getSource(),me.getID(),null));
        	    }
        	}
        	public void mousePressed(MouseEvent me)
        	  {
        	    if (me.isPopupTrigger()) {
        	    	if(me.getSource() instanceof TextButtonPanel) {
        	    		TextButtonPanel buttonPanel = (TextButtonPanel)me.getSource();
        	    		if(buttonPanel != null && buttonPanel.isPopupButton()) {
        	    			return;
        	    		}
        	    	}
        	    	action.actionPerformed(new ActionEvent(me.getSource(),me.getID(),null));
        	    }
        	}
        };
                
        inputButtonPanelI.addMouseListener(edit_popup);
        inputButtonPanelO.addMouseListener(edit_popup);

        inputButtonPanelO.add(lp);
        inputButtonPanelO.add(inputButtonPanelIO);
        
        if(inputButtonPanelI instanceof GradientJPanel) {
        	if( lp instanceof GradientJPanel ) {
        		((GradientJPanel)inputButtonPanelI).linkPanel( (GradientJPanel)lp);
        		((GradientJPanel)lp).linkPanel((GradientJPanel)inputButtonPanelI);
        	}
        }
        
        // Horizontal strips (perRow 0 or -1) are capped at their preferred size so the parent
        // layout cannot stretch them.
        if(perRow<1 && perRow>=-1){
        	//	Set maximum size to prevent stretching the toolbars...
        	Dimension d = inputButtonPanelO.getPreferredSize();
        	inputButtonPanelO.setMaximumSize(d);
        }
        
        if(perRow == 1 || perRow <= -1) {
	    	lp.setVisible(false);
        }
        // The info ties the panels, buttons, IDs and layout of this group together. The order of
        // panels matches the button_ids and the SettingItem panel indexes.
        ToolBarInfo info = new ToolBarInfo();
        info.title = new String(title);
        info.buttons = buttons;
        info.button_ids = button_ids;
        info.subID = subParID;
        info.mainID = panelID;
        info.panel = inputButtonPanelO;
        info.perRow = perRow;
        info.panels = panels;
        info.action = action;
        info.showTitle = showTitle;
        // titleLabel is set only if child 2 of the label panel is a JLabel; otherwise it stays
        // null and setSubToolBarTitle skips this info.
        Component lc = lp.getComponent(2);
        if(lc instanceof JLabel) { 
        	info.titleLabel = (JLabel) lc; 
        } 
        // Adding the mini item requires the main toolbar to have been registered with a JPanel
        // root; an unregistered panelID makes main null here.
        JPanel main = (JPanel) m_MainToolBars.get(panelID);
        main.add(info.mini);
        info.main = main;
        // Registering before resetToolbar is needed, because the reset finds the toolbar through
        // m_ToolbarInfos.
        m_ToolbarInfos.addToolbarInfo(panelID, subParID, info);
        try {
			resetToolbar(panelID, subParID);
		} catch (NumberFormatException e) {
			String msg = "Reseting toolbars failed!";
			RxLogWriter.LOG.error(msg,e);
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(m_Instance.m_App.getMainFrame(), msg, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
		}

		// showTitle is applied after the reset and overrides whatever title and border the reset
		// chose for this group.
		if(!showTitle) {
	      	info.panel.getComponent(0).setVisible(false);
	      	info.panel.setBorder(null);
		} else {
			info.panel.getComponent(0).setVisible(true);
			info.panel.setBorder(BorderFactory.createEmptyBorder(1, 2, 2, 1));
		}
	  
		return inputButtonPanelO;
	}


	/**
	 * When more than one info is registered for the main and sub pair, removes the one whose outer
	 * panel is the given panel. At least one info is always kept, so the last copy of a toolbar
	 * stays managed.
	 */
	public static void removeButLastToolbarInfoForPanel(JPanel panel, int mainID, int subID) {
		LinkedList<ToolBarInfo> toolbars = m_ToolbarInfos.getToolbarInfos(mainID, subID);
		if(toolbars==null || toolbars.size()<=1) {
			return;
		}
		
		for(ToolBarInfo tbi : toolbars) {
			if(tbi.panel == panel) {
				RxLogWriter.LOG.debug("RomexisToolBar:removeButLastToolbarInfoForPanel: Found:"+getMainToolBarName(mainID)+":"+subID+". Removing.");
				m_ToolbarInfos.remove(tbi);
				return;
			}
		}
	}
	
	
	
	/**
	 * Icons loaded once when the class loads: the normal, selected and hover states of the toolbar
	 * header button, and the column sort arrows.
	 */
	static Icon iup = ResBase.loadIcon("i_toolbar_mod.png");
	static Icon iup_s = ResBase.loadIcon("i_toolbar_mod_s.png");
	static Icon iup_h = ResBase.loadIcon("i_toolbar_mod_h.png");
	public static final ImageIcon COLUMN_UP = ResBase.loadIcon("icon_sort_up.gif");
	public static final ImageIcon COLUMN_DOWN = ResBase.loadIcon("icon_sort_down.gif");


	/**
	 * Changes the title text of every copy of the given sub toolbar that has a title label.
	 */
	public static void setSubToolBarTitle(int mainID, int subID, String title) {
		LinkedList<ToolBarInfo> tbis = m_ToolbarInfos.getToolbarInfos(mainID, subID);
		for(ToolBarInfo tbi : tbis) { 
			if(tbi.titleLabel!=null) { 
				tbi.titleLabel.setText(title);
			}
		}
	}


	public static JPanel getLabelPanel(String label, boolean open, ActionListener action) {
		return getLabelPanel(null, label, false, 0, action, 0);
	}
	
	/**
	 * Builds the group title row: a 6 pixel strut, the text label and glue on the X axis. A
	 * caller-supplied label is used in place of a new one. The maximum width is 9999 with the
	 * preferred height, so the row can widen but not grow taller.
	 */
	public static JPanel getLabelPanel(JLabel jlabel, String label, boolean open,int width, ActionListener action, float x_alignment) {
		action = null;
		
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		if(x_alignment!=0f) { 
			p.setAlignmentX(x_alignment);
		} else {
			p.setAlignmentX(0f);
		}
		p.setAlignmentY(0f);
		
		// The background colors only matter if the panel or label becomes opaque; the panel is set
		// non-opaque.
		Color dbc = new Color(51,105,146);
		final JLabel textLabel;
		if( jlabel!=null ) {
			textLabel	= jlabel;
		}else{
			textLabel = new JLabel(label);
		}
		textLabel.setHorizontalTextPosition(JLabel.LEFT);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);
		textLabel.setForeground(LAFConstants.HERO);
		textLabel.setFont(RomexisLookAndFeel.getMediumFont());
		
		p.add(Box.createHorizontalStrut(6));
		p.add(textLabel);
		
		p.add(Box.createHorizontalGlue());
		
		Border upper = BorderFactory.createEmptyBorder(2,0,2,0);
		// A matte border with zero widths takes no space, so only the 2 pixel top and bottom
		// padding of the compound border has any effect.
		Border lower = BorderFactory.createMatteBorder(0, 0, 0, 0, new Color(172, 201, 220));
		p.setBorder( BorderFactory.createCompoundBorder(lower, upper));

		p.setOpaque(false);

		// A positive width also fixes the preferred width, while the height always comes from the
		// content.
		if( width<=0 ) {
			p.setMaximumSize(new Dimension(9999, p.getPreferredSize().height));
		}else{
			p.setMaximumSize(new Dimension(9999, p.getPreferredSize().height));
			p.setPreferredSize(new Dimension(width,p.getPreferredSize().height));
		}

		return p;
	}

	
	/**
	 * Builds a header row on a GradientJPanel with bold white 11 point text. The toolbar icon
	 * button is added only when an action is given, with rollover and pressed variants of the icon
	 * and its size fixed to the icon's.
	 */
	public static JPanel getLabelPanelO(String label, boolean open, ActionListener action) {
		Icon icon = iup;
		
		
		
		JPanel p = new GradientJPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		
		p.setAlignmentX(0f);
		p.setAlignmentY(0f);
		p.setBorder(BorderFactory.createEmptyBorder(1,0,2,0));
		
		Color dbc = LAFConstants.DARK_BLUE;
		JLabel textLabel = new JLabel(label){
			private static final long serialVersionUID = 1L;
			// Draws the text itself with anti-aliasing, using the font size as the baseline y, so
			// the text starts at x = 0 and its top sits near the top of the label. Empty or null
			// text draws nothing.
			@Override
			public void paintComponent(Graphics g) {
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setColor( getForeground() );
				Font f = getFont();
				String t = getText();
				if(t==null || t.length()==0) {
					return;
				}
				g.drawString( t,0,f.getSize());
			}
		}; 
		textLabel.setHorizontalTextPosition(JLabel.CENTER);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);
		textLabel.setForeground(Color.WHITE);
		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(),Font.BOLD,11));
		
		p.add(Box.createHorizontalStrut(8));
		p.add(Box.createHorizontalGlue());
		p.add(textLabel);
		
		JButton but = null;
		if(action!=null){
			but = new JButton(icon);
			but.setRolloverIcon(iup_h);
			but.setSelectedIcon(iup_s);
			but.setPressedIcon(iup_s);
			but.addActionListener(action);

		
			Dimension d = new Dimension(icon.getIconWidth(),icon.getIconHeight());
			but.setMaximumSize(d);
			but.setMinimumSize(d);
			but.setPreferredSize(d);
			but.setSize(d);
			but.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			but.setOpaque(false);
		}
		
		
		final JLabel iconLabel			= new JLabel(icon);
		iconLabel.setHorizontalTextPosition(JLabel.RIGHT);
		iconLabel.setBackground(dbc);
		
		if(but!=null){

			p.add(Box.createHorizontalGlue());
			p.add(but);
			p.add(Box.createHorizontalStrut(8));
		}else{
			p.add(Box.createHorizontalGlue());
		}
		
		
			
			
		iconLabel.setHorizontalAlignment(JLabel.RIGHT);
		p.setMaximumSize(new Dimension(9999, p.getPreferredSize().height));
		return p;
	}
	
	
	
}

/**
 * Bookkeeping for one sub toolbar group: its IDs, the outer panel, the per-button panels in index
 * order, the layout value perRow and the title settings. mini is the entry placed on the main
 * toolbar.
 */
class ToolBarInfo {
	public int[] button_ids;
	String title; 
	JPanel titlePanel; 
	JPanel panel;
	JLabel titleLabel;
	LinkedList<?> buttons;  
	ActionListener action; 
	int perRow;
	int mainID;
	int subID;
	boolean showTitle;
	JPanel main;
	
	/**
	 * One panel per button, in the same order as buttons and button_ids. Panel visibility here is
	 * what saveChanges stores.
	 */
	ArrayList<JPanel> panels;
	
	/**
	 * The mini checkbox hides the group when it is selected and shows it when cleared, and the new
	 * state is saved right away.
	 */
	/** For the JavaFX tool bar, whose groups carry JavaFX buttons. */
	public ToolBarInfo(boolean fx) {
		this();
	}

	public ToolBarInfo() {
		JCheckBoxMenuItem m = new JCheckBoxMenuItem("");
		mini = m;
		mini.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				panel.setVisible(!mini.isSelected());
				RomexisToolBar.saveChanges();
			}
		});
	}
	JCheckBoxMenuItem mini;
}

