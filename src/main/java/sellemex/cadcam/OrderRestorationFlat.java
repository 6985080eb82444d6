/*
 * Flattens one OrderRestoration into plain strings and an image, one object per row of the order
 * PDF. The content constructor reads the indication, implant, material, shade and shade characters
 * once and keeps only their display text, so later edits to the source restoration do not reach
 * the row. The string constructor makes a placeholder row holding only the empty-restoration text.
 * Getters and setters expose the fields for the report.
 */
package sellemex.cadcam;

import java.awt.Image;
import java.util.HashMap;

public class OrderRestorationFlat {
	String toothName;
	String restorationDescription;
	String indicationName;
	String implantManufacturer;
	String implantProductLine;
	String implantModel;
	String implantDescription;
	String implantDiameter;
	/**
	 * Material and shade names default to an empty string so rows without them show blank text,
	 * while the implant fields stay null when absent.
	 */
	String materialName = "";
	String shadeName = "";
	String shadeDescriptions;
	Image shadeToothImage;
	String restorationEmptyIndicator; //If orderRestorations is empty then object has it's info here
	
	/**
	 * For the instances which have no content
	 */
	public OrderRestorationFlat(String restorationContent){
		// Every field but this one, the empty material name and the empty shade name stays null.
		this.restorationEmptyIndicator = restorationContent;
	}
	
	/**
	 * For the instances which will have content
	 */
	public OrderRestorationFlat(OrderRestoration orderRestoration){
		// The content constructor reads the restoration once; the row holds copies of the text,
		// not links to the source objects.
		Indication orderIndication = orderRestoration.getSelectedIndication();
		Material orderMaterial = orderRestoration.getSelectedMaterial();
		Shade orderShade = orderRestoration.getSelectedShade();
		
		this.restorationDescription = orderRestoration.getDescription(); 
		
		
		// getSelectedTeethText also renumbers the restoration's teeth to the default system as a
		// side effect.
		this.toothName = orderRestoration.getSelectedTeethText();
			// Example: teeth text "11 12 " becomes "11 12  - ", and then with the three-space
			// prefix below "   11 12  - "; empty text becomes just three spaces.
			if(toothName.isEmpty() == false)
				this.toothName += " - ";
			this.toothName = "   "+toothName;
		if(orderIndication != null){
			// Bridges show their full bridge name; other indications show the plain indication
			// name.
			this.indicationName =  orderIndication.isBridge() ? orderIndication.getBridgeFullName() : orderIndication.getIndicationName(); 
			
			// Implant columns are filled only when the indication carries an implant; otherwise
			// they remain null.
			OrderImplant implant = orderIndication.getOrderImplant();
			if(implant != null){
				this.implantManufacturer = implant.getImplantManufacturer(); 
				this.implantProductLine = implant.getImplantProductline(); 
				this.implantModel = implant.getImplantModel();	
				this.implantDescription = implant.getImplantDescription();
				this.implantDiameter = implant.getImplantDiameter();
				}
			}	
		//Material name
		if(orderMaterial != null){
			this.materialName = orderMaterial.getName(); 
		}
		//Shade name
		if(orderShade != null){
			this.shadeName = orderShade.getName();
		}
		
		//Shade Characters
		this.shadeToothImage = orderRestoration.getShadeAreaImage(); 
		
		// Shade characters are joined into one string with HTML line breaks between entries, in
		// the map's iteration order.
		HashMap<Integer, ShadeCharacter> shadeChars = orderRestoration.getShadeCharacteristics();
		this.shadeDescriptions = "";
		for(Integer shadeAreaNum : shadeChars.keySet()){
			ShadeCharacter shadeChar = shadeChars.get(shadeAreaNum);
			// The separator is added only before the second and later entries, so areas 1 and 3
			// give "1 desc<br/>3 desc" with no leading break.
			if(shadeDescriptions.length()>0){
				shadeDescriptions += "<br/>";
			}
			this.shadeDescriptions +=
					(
				shadeChar.getAreaNumber() + " " + shadeChar.getDescription());
		}
		
	}

	public String getToothName() {
		return toothName;
	}

	public void setToothName(String toothName) {
		this.toothName = toothName;
	}

	public String getRestorationDescription() {
		return restorationDescription;
	}

	public void setRestorationDescription(String restorationDescription) {
		this.restorationDescription = restorationDescription;
	}

	public String getIndicationName() {
		return indicationName;
	}

	public void setIndicationName(String indicationName) {
		this.indicationName = indicationName;
	}

	public String getImplantManufacturer() {
		return implantManufacturer;
	}

	public void setImplantManufacturer(String implantManufacturer) {
		this.implantManufacturer = implantManufacturer;
	}

	public String getImplantProductLine() {
		return implantProductLine;
	}

	public void setImplantProductLine(String implantProductLine) {
		this.implantProductLine = implantProductLine;
	}

	public String getImplantModel() {
		return implantModel;
	}

	public void setImplantModel(String implantModel) {
		this.implantModel = implantModel;
	}

	public String getImplantDescription() {
		return implantDescription;
	}

	public void setImplantDescription(String implantDescription) {
		this.implantDescription = implantDescription;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public String getShadeName() {
		return shadeName;
	}

	public void setShadeName(String shadeName) {
		this.shadeName = shadeName;
	}

	public String getShadeDescriptions() {
		return shadeDescriptions;
	}

	public void setShadeDescriptions(String shadeDescriptions) {
		this.shadeDescriptions = shadeDescriptions;
	}

	public Image getShadeToothImage() {
		return shadeToothImage;
	}

	public void setShadeToothImage(Image shadeToothImage) {
		this.shadeToothImage = shadeToothImage;
	}

	public String getRestorationEmptyIndicator() {
		return restorationEmptyIndicator;
	}

	public void setRestorationEmptyIndicator(String restorationEmptyIndicator) {
		this.restorationEmptyIndicator = restorationEmptyIndicator;
	}

	public String getImplantDiameter() {
		return implantDiameter;
	}

	public void setImplantDiameter(String implantDiameter) {
		this.implantDiameter = implantDiameter;
	}
	
	
	
}
