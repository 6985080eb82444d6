/*
 * Gathers per-implant sleeve holder sizes from the image controller's visible implants into
 * parallel 32-slot float arrays, and keeps an implant combo box and its text fields in step with
 * those arrays. refreshImplantsUIAndArrays is the main path. It drops cached SleeveParams for
 * implants that are no longer visible, resets every slot to defaults, and fills each slot from the
 * implant's sleeve or from the cache. It then rebuilds the combo entries and reinstalls its item
 * listener. Slot i matches combo entry i+1, because entry 0 is the all-implants label and both
 * loops skip generic crowns in the same map order.
 */
package torrotor.ui;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.vecmath.Vector3f;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.RxTextField;

import torrotor.implant.ImplantModel;
import torrotor.module.ImageController;
import torrotor.renderer.RayTracerData;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CSleeve;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.melmetra.SleeveAttr;

import solmetra.types.CUser;

/**
 * Shares the slot arrays, the cached parameters and the Swing widgets among the methods below.
 * Slots are counted only for non-crown visible implants, so a 33rd such implant would raise
 * ArrayIndexOutOfBoundsException.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {
	RendererPanelRT m_RendererPanel;
	ImageController m_ImageController;
	
	/**
	 * strut_diameter is the value getStrutSize and saveUsedParametersToSettings write to the user
	 * settings. holder_wall_thickness is added on both sides of the inner diameter to get the
	 * outer collar diameter.
	 */
	float strut_diameter = 2.0f;
	float holder_wall_thickness = 2.0f;
	
	float[] collar_diam_inner = new float[32];
	float[] collar_diam_outer = new float[32];
	float[] collar_wall_thickness = new float[32];
	float[] flange_height = new float[32];
	float[] flange_diam = new float[32];
	float[] collar_height = new float[32];
	/**
	 * The extra arrays hold amounts hidden from the user: the fields show height minus
	 * height_extra and offset minus offset_extra.
	 */
	float[] collar_height_extra = new float[32];
	float[] collar_offset = new float[32];
	/**
	 * Filled only the first time a key is seen with a sleeve, with the sleeve's raw implant
	 * offset.
	 */
	HashMap<Integer,Double> last_known_offsets = new HashMap<Integer, Double>();
	/**
	 * Slot index to implant key, only for slots whose implant has a sleeve; replaced on every
	 * refresh.
	 */
	HashMap<Integer,Integer> index_to_key = new HashMap<Integer, Integer>();
	float[] collar_offset_extra = new float[32];
	float[] collar_angle = new float[32];
	float[] collar_width = new float[32];
	/**
	 * Maps array index to implant key
	 */
	Integer[] collar_implant_key = new Integer[32];
	
	short[][] m_DataBackup;
	
	 LinkedList<String> implant_list =new LinkedList<String>();
	 
	 /**
	  * Cache keyed by implant key that survives refreshes; on later refreshes its values override
	  * what the sleeve reports.
	  */
	 HashMap<Integer, SleeveParams> stored_sleeve_params = new HashMap<Integer, SleeveParams>();
	 class SleeveParams {
		 public float collar_diam_inner;
		 public float collar_diam_outer;
		 public float collar_height;
		 public float collar_height_extra;
		 public float collar_offset;
		 public float collar_offset_extra;
	 }
	
	 IncrementPanel diameterIncPanel, heightIncPanel, offsetIncPanel;
	 JToggleButton lockValues;
	 //Backup objects
	ArrayList<Vector3f> m_BackupRemoveRays ;
	ArrayList<Float> m_BackupRemoveScales ;
	ArrayList<Vector3f> m_BackupRemoveHits ;
	ArrayList<RayTracingPanel.UndoPoint> m_BackupUndoPoints ;
	int m_BackupCurrentUndoPoint ;
	
	short[][] m_BackupCleanData ;
	boolean m_BackupHadCleanData ;
	RayTracerData m_BackupRendRemovalData_;
	 
	JToggleButton m_SetMaterialMode;
	JToggleButton m_SetStrutMode;
	JCheckBox m_RemoveLimitCB;
	JButton m_UndoGuide;
	JButton m_RedoGuide;
	JButton m_ResetGuide;
	JButton m_EditText;
	
	/**
	 * Divisor that getStrutSize uses to turn a diameter into a pixel count.
	 */
	float pixelsize;

	RxTextField diam_inner;
	RxTextField wall_thickness;
	RxTextField height;
	RxTextField offset;
	RxTextField m_StrutDiamTF;
	RxTextField m_RemoveDepthTF;

	JToggleButton m_RoundTypeTB;
	JToggleButton m_SquareTypeTB;
	
	JComboBox printer_selection;
	JComboBox implant_selection;	
	ItemListener implant_selection_listener=null;
	/**
	 * Makes the first item event after a rebuild skip the DESELECTED handling, so no stale values
	 * are parsed.
	 */
	boolean implant_selection_just_created=true;
	/**
	 * True only while the SELECTED handler writes the text fields.
	 */
	boolean index_selection=false;
	
	IBaseProxy m_baseProxy;
	private CUser m_currentUser;
	
	RawImage m_OldRaw;


	double error=0;
	public void refreshImplantsUIAndArrays(boolean selectFirst){
		// Nothing to refresh until the combo box has been created.
		if(implant_selection==null)return;
		index_to_key=new HashMap<Integer, Integer>();
		
		HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
		Vector<Integer> toRemove = new Vector<Integer>();
		// Keys are gathered first and removed afterwards, because removing while iterating keySet
		// would throw ConcurrentModificationException.
		for (Integer key : stored_sleeve_params.keySet()) {
			if (!implants.containsKey(key)) {
				toRemove.add(key);
			}
		}
		for (Integer key : toRemove) {
			stored_sleeve_params.remove(key);
		}
		// Defaults for every slot: inner 4, outer 4 + 2*2 = 8 with the default wall of 2, height
		// 4, offset 4, no extras.
		for(int imp=0; imp<32; imp++){//set defaults
			collar_diam_inner[imp]=4;
			collar_diam_outer[imp]=collar_diam_inner[imp]+holder_wall_thickness*2;
			collar_wall_thickness[imp]=holder_wall_thickness;
			collar_height[imp]=4;
			collar_height_extra[imp]=0.0f;
			collar_offset[imp]=4;
			collar_offset_extra[imp]=0.0f;
		}
		boolean got_info = false;
		if(implants!=null && !implants.isEmpty()){
			int imp = 0;
			for (Integer key : implants.keySet()) {
				ImplantModel overlay=implants.get(key);
				// Generic crowns take no slot and get no combo entry.
				if(overlay.isGenericCrown()) continue;
				collar_implant_key[imp] = key;
				CSleeve sleevi = null;
				if (sleeveExistsForImplantModel(overlay)){
					sleevi = overlay.getSleeveModel().getSleeve();
				}
				if(sleevi!=null){
					index_to_key.put(imp, key);
					// rotation in degrees
					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve info from implant:"+ (float)(sleevi.getRotation()/0.017453292519943295));
					//attributes
					LinkedList<SleeveAttr>ats=sleevi.getAttributes();
					int attrsc = 0;
					if(ats!=null){
						attrsc = ats.size();
						for(SleeveAttr at : ats){
							RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:"+at.getAttribType()+":"+at.getIntValue()+":"+at.getDoubleValue());
						}
					}
					// The collar's inner diameter is the sleeve's outer diameter, so a sleeve of 5
					// gives a collar of 5 and 9 with a wall of 2.
					collar_diam_inner[imp]=(float)(sleevi.getOuterDiam());
					collar_diam_outer[imp]=(float)(sleevi.getOuterDiam()) + holder_wall_thickness*2;
					collar_height[imp]=(float)(sleevi.getSleeveHeight());
					collar_height_extra[imp]=(float)(sleevi.getSleeveHeight()) - (float)(sleevi.getTotalHeight());

					//flange
					
					LinkedList<SleeveAttr> attrs = sleevi.getAttributesByType(32);
					// Only the first attribute of each type is used.
					if(attrs!=null && attrs.size()>0){
						RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 HEIGHT from implant:"+attrs.size());
						flange_height[imp] = (float)attrs.get(0).getDoubleValue();
					}
					attrs = sleevi.getAttributesByType(31);
					if(attrs!=null && attrs.size()>0){
						RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 WIDTH from implant:"+attrs.size());
						collar_width[imp] = (float)attrs.get(0).getDoubleValue();
					}
					attrs = sleevi.getAttributesByType(31);
					if(attrs!=null && attrs.size()>0){
						RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 DIAM from implant:"+attrs.size());
						flange_diam[imp] = (float)attrs.get(0).getDoubleValue();
					}
					
					
					collar_offset[imp]=(float)(sleevi.getImplantOffset());
					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:sleeve offset from implant:"+sleevi.getImplantOffset());
					// intra_ld is catalog length minus intra-osseous length, used only when the
					// latter is positive. For example, 10 and 8.5 give 1.5, added to the offset
					// and also kept as the extra, so the field still shows the sleeve's own
					// offset.
					double intra_ld=0;
					if(overlay.getImplant().getIntraOsseousLength()>0){
						intra_ld=overlay.getImplant().getCatalogLength()-overlay.getImplant().getIntraOsseousLength();
					}
					collar_offset_extra[imp]=(float)(+intra_ld);
					
					collar_offset[imp]+=(float)(+intra_ld);
					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:intra osseus length difference from catalog length:"+intra_ld);


					// This cut width replaces any collar_width read from the attributes above.
					collar_width[imp]=(float)(sleevi.getCutWidth());
					collar_angle[imp]=(float)(sleevi.getRotation());
					collar_wall_thickness[imp]=2;
					
					got_info=true;
				}
				
				// Cached values win even when a sleeve was read, but got_info stays true, so the
				// fields are still locked.
				if (stored_sleeve_params.get(key)!=null) {//if there exists sleeve params set them
					SleeveParams sp = stored_sleeve_params.get(key);
					collar_diam_inner[imp]=sp.collar_diam_inner;
					collar_diam_outer[imp]=sp.collar_diam_outer;
					collar_height[imp]=sp.collar_height;
					collar_height_extra[imp]=sp.collar_height_extra;
					collar_offset[imp]=sp.collar_offset;
					collar_offset_extra[imp]=sp.collar_offset_extra;
				} else {
					// The first time a key is seen, this slot's values are cached and its offset
					// is written back to the sleeve.
					storeSleeveParams(key, imp);
					if(sleevi!=null)last_known_offsets.put(key,sleevi.getImplantOffset());
				}
				
				imp++;
				
			}	
		}
		// The old listener is detached before the items are rebuilt, so removeAllItems and addItem
		// do not reach it.
		if(implant_selection_listener!=null)implant_selection.removeItemListener(implant_selection_listener);
		implant_selection_just_created =true;
		implant_list.clear();;
		implant_list.add(ResImg3D.L_SLEEVE_HOLDER_PARAMS_FOR_ALL_IMPLANTS);
		if (implants != null && !implants.isEmpty()) {
			int impc=1;
			// The label is "<tooth>: <diam>x<length> <product> (n)". Catalog values are used when
			// positive, otherwise the displayed ones, and "#.##" prints 4.10 as 4.1.
			for (Integer key : implants.keySet()) {
				ImplantModel overlay=implants.get(key);
				if(overlay.isGenericCrown()) continue;
				
				double cd=0;
				if(overlay.getImplant().getImplant().getCatalogDiam()>0){
					cd=overlay.getImplant().getImplant().getCatalogDiam();
				}else{
					cd=overlay.getDisplayDiameter_mm();
				}

				double cl=0;
				if(overlay.getImplant().getImplant().getCatalogLength()>0){
					cl=overlay.getImplant().getImplant().getCatalogLength();
				}else{
					cl=overlay.getlength_mm();
				}
				String prod= ResImg.L_GENERIC_IMPLANT;
				if(overlay.getImplant().getImplant().getProductLine()!=null){
					prod = overlay.getImplant().getImplant().getProductLine()+":"+overlay.getImplant().getImplant().getModel();
				}
				String nbr="";
				String post=" ("+impc+")";
				
				if(overlay.getImplant().getImplant().getToothNumber()>0){
					ToothMask tm= new ToothMask(overlay.getImplant().getImplant().getToothNumber());
					// The tooth quadrant string uses the form chosen by a global setting.
					nbr=tm.makeQuadString(RxSettings.getGN(100, 0))+":";
				}
				
				implant_list.add(nbr+" "+(new DecimalFormat("#.##").format(cd))+"x"+(new DecimalFormat("#.##").format(cl))+" "+prod+post);
				
				impc++;
			}
		}
		
		implant_selection.removeAllItems();
		Iterator<String> iterate = implant_list.iterator();
		while(iterate.hasNext()) {
			String n = iterate.next();
			implant_selection.addItem(n);
		}
		//disable or enable text fields
		if (got_info) {
			RxLogWriter.LOG.debug("!!!!!!!!!DISABLING EDIT FIELDS!!!!");
			diameterIncPanel.setEnabled(false);
			heightIncPanel.setEnabled(false);
			offsetIncPanel.setEnabled(false);
			lockValues.setSelected(true);
		} else {
			diameterIncPanel.setEnabled(true);
			heightIncPanel.setEnabled(true);
			offsetIncPanel.setEnabled(true);
			lockValues.setSelected(false);
		}
		implant_selection_listener=new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
				try{
					if(implant_selection_just_created==false){
						if (ie.getStateChange() == ItemEvent.DESELECTED) {
							// Finds the deselected label's position in implant_list (entry 0
							// included) by reference, then lets parseTextFields store the fields
							// under that position before the switch.
							String item = (String)ie.getItem();
							int ind =0;
							boolean found=false;
							for(String l:implant_list){
								if(l==item){
									found =true;
									break;
								}
								ind++;
							}
							if(found==true){
								RxLogWriter.LOG.debug("DESELECTED:"+implant_selection.getSelectedIndex()+":"+ind);
								parseTextFields(ind,false);
							}
						}
					}else{
						implant_selection_just_created=false;
					}
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						RxLogWriter.LOG.debug("SELECTED:"+implant_selection.getSelectedIndex());
						index_selection=true;
						
						// Entry k shows slot k-1. Entry 0 (all implants) is clamped to show slot
						// 0; for example, entry 3 shows slot 2.
						int sl=implant_selection.getSelectedIndex()-1;
						if(sl<0)sl=0;
						
						diam_inner.setText(Float.toString(collar_diam_inner[sl]));
						// Wall thickness is shown as half the diameter difference: (9-5)/2 prints
						// as "2.00".
						float wt=(float)((collar_diam_outer[sl]-collar_diam_inner[sl])/2.0);
						wall_thickness.setText(String.format("%2.2f",wt));
						height.setText(Float.toString(collar_height[sl]-collar_height_extra[sl]));
						offset.setText(Float.toString(collar_offset[sl]-collar_offset_extra[sl]));

						index_selection=false;
					}
				}catch(Exception ex){
					RxLogWriter.LOG.error(ex);
				}
					
			}
		};
		implant_selection.addItemListener(implant_selection_listener);
		// Picking entry 1, the first implant, fires SELECTED, which fills the text fields.
		if(selectFirst){
			if(implant_list.size()>1){
				implant_selection.setSelectedIndex(1);
			}
			
		}
	}
	
	
	/**
	 * Copies slot i into the cache under the implant key, then writes its offset to the sleeve.
	 */
	private void storeSleeveParams(int key, int i) {
		SleeveParams sp = new SleeveParams();
		sp.collar_diam_inner = collar_diam_inner[i];
		sp.collar_diam_outer = collar_diam_outer[i];
		sp.collar_height = collar_height[i];
		sp.collar_height_extra = collar_height_extra[i];
		sp.collar_offset = collar_offset[i];
		sp.collar_offset_extra = collar_offset_extra[i];
		stored_sleeve_params.put(key, sp);
		storeSleeveParamsToImplant(key, sp);
	}

	/**
	 * Writes the stored sleeve offset to the sleeve of the given implant
	 * @param implantKey
	 * @param params
	 */
	private void storeSleeveParamsToImplant(int implantKey, SleeveParams params) {
		// The offset written here includes any intra-osseous difference added during refresh, not
		// only the sleeve's raw offset. Hidden implants and generic crowns are left untouched.
		HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
		if (implants.containsKey(implantKey)) {
			ImplantModel overlay=implants.get(implantKey);
			if(overlay.isGenericCrown()) return;
			
			if (sleeveExistsForImplantModel(overlay)) {
				CSleeve sleevi = overlay.getSleeveModel().getSleeve();
				sleevi.setImplantOffsetReport(params.collar_offset);
			}
		}
	}


	/**
	 * Enables or disables all guide-editing controls as one group.
	 */
	private void enableModifyTools(boolean enable){
		m_SetMaterialMode.setEnabled(enable);;
		m_SetStrutMode.setEnabled(enable);;
		m_UndoGuide.setEnabled(enable);
		m_RedoGuide.setEnabled(enable);
		m_ResetGuide.setEnabled(enable);
		m_EditText.setEnabled(enable);
		m_RemoveLimitCB.setEnabled(enable);;
		m_RemoveDepthTF.setEnabled(enable);
		m_StrutDiamTF.setEnabled(enable);

		m_RoundTypeTB.setEnabled(enable);
		m_SquareTypeTB.setEnabled(enable);
	}
	
	/**
	 * Parses the field, falling back to 2.0 if parsing fails, clamps it to [0.4, 10], and returns
	 * it in pixels. For example, 2.0 with a pixelsize of 0.2 gives 10.
	 */
	public double getStrutSize(){
		double size=2.0;
		try{
			size=Double.parseDouble(m_StrutDiamTF.getText());
		}catch(Exception e){};
		// strut_diameter changes only when clamping occurs, and that field, not the parsed size,
		// is what gets saved.
		if(size<0.4){
			size=0.4;
			m_StrutDiamTF.setText("0.4");
			strut_diameter=0.4f;
		}
		if(size>10){
			size=10;
			m_StrutDiamTF.setText("10");
			strut_diameter=10.0f;
		}
		
		if(m_currentUser!=null)RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2104, strut_diameter, m_currentUser.getPersonID(),m_baseProxy);
		return size/pixelsize;
	}
	
	private void saveUsedParametersToSettings(){
		try{
			// Without a current user nothing is saved, and any failure while saving is ignored.
			if(m_currentUser!=null){
				int personID = m_currentUser.getPersonID();
				RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2103, holder_wall_thickness, personID,m_baseProxy);
				RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2104, strut_diameter, personID,m_baseProxy);
				String printer = (String)printer_selection.getSelectedItem();
				RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2106, printer, personID,m_baseProxy);
			}
		}catch(Exception e){
		}		
	}
	
	
	
	public void backupCBCTData(){
		short[][] data = (m_ImageController.getVoxelCube(0)).getData();
		// Only the first call makes a backup: rows are deep-copied with arraycopy, each row sized
		// by the first row's length. Later calls do nothing until m_DataBackup is cleared.
		if(m_DataBackup==null){
			m_DataBackup=new short[data.length][data[0].length];
			for(int i=0;i<data.length;i++){
				System.arraycopy(data[i], 0, m_DataBackup[i], 0, data[i].length);
			}
			m_OldRaw=m_ImageController.getVoxelCube(0).getCImage().getRawImage();
			//backup clean data from rendererpanel
			if(m_RendererPanel.m_RayTracingPanel.hasCleanOperations()){
				data =m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData();
				m_BackupRemoveRays =( m_RendererPanel.m_RayTracingPanel.m_RemoveRays);
				m_BackupRemoveScales =( m_RendererPanel.m_RayTracingPanel.m_RemoveScales) ;
				m_BackupRemoveHits =( m_RendererPanel.m_RayTracingPanel.m_RemoveHits);
				m_BackupUndoPoints =( m_RendererPanel.m_RayTracingPanel.m_UndoPoints);
				m_BackupCurrentUndoPoint=(m_RendererPanel.m_RayTracingPanel.m_CurrentUndoPoint) ;
				
				m_BackupCleanData=( m_RendererPanel.m_RayTracingPanel.m_CleanData);
				m_BackupHadCleanData=(m_RendererPanel.m_RayTracingPanel.m_HadCleanData);
				m_BackupRendRemovalData_ = m_RendererPanel.m_RayTracingPanel.rendRemovalData_;
			}
			m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();
		}
	}
		
	private HashMap<Integer, ImplantModel> getVisibleImplants(boolean excludeHidden) {
		LinkedHashMap<Integer, ImplantModel>all=m_ImageController.getImplants();
		// A LinkedHashMap keeps the controller's order, which the slot loop and the label loop in
		// refresh rely on to stay aligned. With excludeHidden false, every implant is returned.
		LinkedHashMap<Integer, ImplantModel>pruned=new LinkedHashMap<Integer, ImplantModel>();
		for(Map.Entry<Integer, ImplantModel> entry:all.entrySet()){
			if(excludeHidden && !entry.getValue().isVisible()){
				continue;
			}
			pruned.put(entry.getKey(), entry.getValue());
		}
		return pruned;
	}
	
}
