/*
 * Holds one editable restoration of a CAD/CAM order: the chosen teeth, indication, material,
 * shade, per-area shade characters, a shade-area image and a free-text description. Most mutators
 * set a dirty flag, and isDirty also asks the selected indication, so callers can find unsaved
 * edits and clear them with setClean. copyValues builds an independent working copy: teeth,
 * material, shade and image are duplicated, while the indication, bridge indicators and shade
 * characters are shared with the source. getSelectedTeethText renders the teeth for reports and
 * renumbers them to the default system as it goes.
 */
package sellemex.cadcam;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.res.ResLibImg;
import sellemex.tools.ImageTools;

public class OrderRestoration {

	/**
	 * Tooth selection toggles membership in this list; the same Tooth instance is expected to be
	 * passed in again for contains and remove to find it.
	 */
	List<Tooth> selectedTeeth = new ArrayList<Tooth>();
	List<BridgeIndicator> availableBridgeIndicators = new ArrayList<BridgeIndicator>();
	Indication selectedIndication;
	Material selectedMaterial;
	Shade selectedShade;
	/**
	 * Keyed by each character's area number, so adding a second character for the same area
	 * replaces the first.
	 */
	HashMap<Integer, ShadeCharacter> shadeCharacteristics = new HashMap<Integer, ShadeCharacter>();
	BufferedImage shadeAreaImage;
	String description = "";
	/**
	 * Own edit flag only; see isDirty for the combined answer.
	 */
	boolean dirty=false;
	/**
	 * Plain flag stored for callers; nothing here reads it or marks it dirty.
	 */
	boolean old = false;

	/**
	 * empty constructor
	 */
	public OrderRestoration(){
		
	}
	
	/**
	 * Copy constructor
	 */
	public OrderRestoration(OrderRestoration restoration){
		// The dirty and old flags are not copied, so a copy starts clean and not old.
		copyValues(restoration);
	}
	
	/**
	 * Copies all of the values of the fields
	 */
	public void copyValues(OrderRestoration restoration){
		// Each tooth is rebuilt with its parent, so the copy's teeth are distinct objects from the
		// source's.
		this.selectedTeeth.clear();
		for (Tooth existingTooth : restoration.getSelectedTeeth()){
			this.selectedTeeth.add(new Tooth(existingTooth.fetchParent(),existingTooth));
		}
		this.availableBridgeIndicators.clear();
		// The list is new, but the BridgeIndicator objects in it are the same ones the source
		// holds.
		this.availableBridgeIndicators.addAll(restoration.availableBridgeIndicators);
		
		// The indication is shared, not duplicated, so dirty state kept inside it is shared with
		// the source.
		this.selectedIndication = restoration.getSelectedIndication();
		// A null source material or shade leaves this object's current value in place instead of
		// clearing it.
		if (restoration.getSelectedMaterial() != null){
			this.selectedMaterial = new Material(restoration.getSelectedMaterial());
		}
		if (restoration.getSelectedShade() != null){
			this.selectedShade = new Shade(restoration.getSelectedShade());
		}
		this.description = restoration.getDescription();
		HashMap<Integer, ShadeCharacter> chars = restoration.getShadeCharacteristics();
		// A fresh map with the same ShadeCharacter objects, re-keyed by each character's own area
		// number rather than the source's keys.
		this.shadeCharacteristics = new HashMap<Integer, ShadeCharacter>();
		for (ShadeCharacter character : chars.values()){
			this.shadeCharacteristics.put(character.getAreaNumber(), character);
		}
		// The image is passed through ImageTools.deepCopy instead of sharing the source's
		// reference.
		this.shadeAreaImage = ImageTools.deepCopy(restoration.getShadeAreaImage());
	}
	
	public List<Tooth> getSelectedTeeth() {
		return selectedTeeth;
	}

	/**
	 * Toggle: a tooth already in the list is removed and deselected, otherwise it is added and
	 * given state 2; either way the restoration becomes dirty.
	 */
	public void notifyToothSelection(Tooth selectedTooth) {
		if (selectedTeeth.contains(selectedTooth)){
			selectedTeeth.remove(selectedTooth);
			selectedTooth.deselect();
		}
		else{
			selectedTeeth.add(selectedTooth);
			//selected state
			selectedTooth.setState(2);
		}
		dirty = true;
	}
	
	/**
	 * Unlike notifyToothSelection this never adds, and it marks dirty even when the tooth was not
	 * selected.
	 */
	public void removeToothSelection(Tooth removedTooth){
		if (selectedTeeth.contains(removedTooth)){
			selectedTeeth.remove(removedTooth);
			removedTooth.deselect();
		}
		this.dirty = true;
	}

	public Indication getSelectedIndication() {
		return selectedIndication;
	}

	public void setSelectedIndication(Indication selectedIndication) {
		this.selectedIndication = selectedIndication;
		this.dirty = true;
	}

	public Material getSelectedMaterial() {
		return selectedMaterial;
	}

	public void setSelectedMaterial(Material selectedMaterial) {
		this.selectedMaterial = selectedMaterial;
		this.dirty = true;
	}

	public Shade getSelectedShade() {
		return selectedShade;
	}

	public void setSelectedShade(Shade selectedShade) {
		this.selectedShade = selectedShade;
		this.dirty = true;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// Only a non-null, changed value marks dirty, but null is still stored; setting the same
		// text again leaves the flag alone.
		if (description != null && !description.equals(this.description)){
			this.dirty= true;
		}
		this.description = description;
		
	}

	public HashMap<Integer, ShadeCharacter> getShadeCharacteristics() {
		return shadeCharacteristics;
	}

	/**
	 * Replaces the map without marking dirty; resetShadeCharacteristics does the same replacement
	 * and marks dirty.
	 */
	public void setShadeCharacteristics(HashMap<Integer, ShadeCharacter> shadeCharacteristics) {
		this.shadeCharacteristics = shadeCharacteristics;
	}

	public void resetShadeCharacteristics(HashMap<Integer, ShadeCharacter> i_shadeCharacteristics){
		this.shadeCharacteristics = i_shadeCharacteristics;
		this.dirty=true;
	}
	
	/**
	 * Null is logged and ignored, yet the restoration is still marked dirty.
	 */
	public void addCharacter(ShadeCharacter newShadeCharacter){
		if(newShadeCharacter != null){
			this.shadeCharacteristics.put(newShadeCharacter.getAreaNumber(), newShadeCharacter);
		} else {
			RxLogWriter.LOG.debug("CAD/CAM Order tooth data was null");
		}
		dirty = true;
	}
	
	/**
	 * Removing an area number that is absent still marks the restoration dirty.
	 */
	public void removeCharacteristic(int shadeAreaNumber){
		if(this.shadeCharacteristics.containsKey(shadeAreaNumber)){
			this.shadeCharacteristics.remove(shadeAreaNumber);
		}
		dirty = true;
	}

	public BufferedImage getShadeAreaImage() {
		return shadeAreaImage;
	}
	
	public void insertShadeAreaImage(BufferedImage i_shadeAreaImage){
		this.shadeAreaImage = i_shadeAreaImage;
	}

	/**
	 * True if this object was edited or if the selected indication reports its own changes.
	 */
	public boolean isDirty() {
		boolean isContentDirty = false;
		if (selectedIndication!= null){
			isContentDirty = selectedIndication.isDirty() || isContentDirty;
		}
		return dirty || isContentDirty;
	}
	
	/**
	 * Resets dirty variables of all fields
	 */
	public void setClean(){
		// Clears both levels that isDirty checks, so isDirty returns false right after this call.
		this.dirty = false;
		if (selectedIndication!= null){
			selectedIndication.setClean();
		}
	}
	
	/**
	 * Add a bridge indication
	 */
	public void addAvailableBridgeIndication(BridgeIndicator indicator){
		availableBridgeIndicators.add(indicator);
	}
	
	/**
	 * Remove bridge indication
	 */
	public void removeAvailableBridgeIndication(BridgeIndicator indicator){
		availableBridgeIndicators.remove(indicator);
	}
	
	/**
	 * @return list of all of the bridge indicators
	 */
	public List<BridgeIndicator> getAvailableBridgeIndications(){
		return availableBridgeIndicators;
	}

	/**
	 * If one of the selected teeth in the restoration has the given number, replace it with the given tooth instance.
	 */
	public void setToothWithNumber(Tooth tooth, int number){
		// Only the first tooth with a matching number is replaced; if none matches, the list is
		// unchanged.
		for(int i=0; i<selectedTeeth.size(); i++){
			if(selectedTeeth.get(i).getToothNumber() == number){
				selectedTeeth.set(i, tooth);
				break;
			}
		}
	}
	
	/**
	 * Installs the caller's list itself, so later changes to either list affect both.
	 */
	public void setSelectedTeeth(ArrayList<Tooth> selectedTeeth) {
		this.selectedTeeth = selectedTeeth;
	}

	
	/**
	 * Neither this method nor setSelectedTooth marks the restoration dirty.
	 */
	public void setOnlySelectedTooth(Tooth tooth) {
		selectedTeeth.clear();
		selectedTeeth.add(tooth);
		
	}

	/**
	 * Get all of the selected teeth to string form
	 */
	public String getSelectedTeethText(){
		// Returns an empty string when no indication is chosen, and also for bridge indications.
		String toothNumberText = "";
		
		if(selectedIndication != null){
			// The numbering system is read once per call from RxSettings.getGN(100, 0) and applied
			// to each tooth below.
			int defaultToothNumbering = RxSettings.getGN(100, 0);
				
			// For a half-jaw indication only the first selected tooth is checked: a number of 28
			// or below gives the upper-jaw label, otherwise the lower-jaw label, each followed by
			// one space.
			if(selectedIndication.isMustSelectHalf()){
				Tooth firstTooth = this.getSelectedTeeth().get(0);
				if(firstTooth.getToothNumber()<=28){
					toothNumberText +=  ResLibImg.L_UPPER_JAW + " ";
				}
				else{
					toothNumberText += ResLibImg.L_LOWER_JAW + " ";
				}
			}
			else if(!selectedIndication.isBridge()){
				for (Tooth tooth : this.getSelectedTeeth()){
					//fix tooth naming system from cad/cam study to default system
					tooth.resetToothNumberingSystem(defaultToothNumbering);
					// Each number is followed by one space, so teeth 11 and 12 give "11 12 " with
					// a trailing space.
					toothNumberText += tooth.getToothNumberInCurrentSystem() + " ";
				}
			}
		}
		
		return toothNumberText;
	}

	public boolean isOld() {
		return old;
	}

	/**
	 * Changing this flag does not mark the restoration dirty.
	 */
	public void setOld(boolean old) {
		this.old = old;
	}

	/**
	 * Same effect as setOnlySelectedTooth.
	 */
	public void setSelectedTooth(Tooth tooth) {
		selectedTeeth.clear();
		selectedTeeth.add(tooth);
	}
}
