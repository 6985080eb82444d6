/*
 * Carries the implant chosen for an indication: manufacturer, product line, model, diameter and a
 * free description as strings, plus a numeric id, with toString building the line shown for it.
 * The no-argument constructor and the setters leave the dirty flag unchanged. setClean, which
 * Indication.setClean calls, resets the flag.
 */
package sellemex.cadcam;

import java.io.Serializable;

import sellemex.res.ResLibImg;

/**
 * Implant selected for CAD/CAM-order
 */
public class OrderImplant implements Serializable {
    final long serialVersionUID = 1L;
    
    int selectedImplantId;

    String implantManufacturer;
    String implantProductline;
    String implantDiameter;
    String implantModel;
    String implantDescription;
    
    boolean dirty;

    public OrderImplant() {
    }

    public OrderImplant(String implantManufacturer, String implantProductline, String implantModel, String implantDescription, String diameter) {
        this.implantManufacturer = implantManufacturer;
        this.implantProductline = implantProductline;
        this.implantModel = implantModel;
        this.implantDescription = implantDescription;
        this.implantDiameter = diameter;
        
        // The constructor with values starts dirty, so a newly built implant counts as a change
        // until setClean is called.
        dirty = true;
    }

    public int getSelectedImplantId() {
        return selectedImplantId;
    }

    public void setSelectedImplantId(int selectedImplantId) {
        this.selectedImplantId = selectedImplantId;
    }

    public String getImplantManufacturer() {
        return implantManufacturer;
    }

    public void setImplantManufacturer(String implantManufacturer) {
        this.implantManufacturer = implantManufacturer;
    }

    public String getImplantProductline() {
        return implantProductline;
    }

    public void setImplantProductline(String implantProductline) {
        this.implantProductline = implantProductline;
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

    public String getImplantDiameter() {
        return implantDiameter;
    }

    public void setImplantDiameter(String implantDiameter) {
        this.implantDiameter = implantDiameter;
    }

    @Override
    public String toString() {
        // Each non-empty part is appended with its separator. For example, manufacturer "M", an
        // empty product line, model "X", diameter "4" and description "D" give "M, X, " plus
        // L_DIAMETER, ":4 " and " - D ". With only a description the result is that description
        // alone, and with nothing set it is an empty string.
        String implantString =  "";
        
        if (implantManufacturer != null && !implantManufacturer.isEmpty())
            implantString += (implantManufacturer + ", ");
        
        if (implantProductline != null && !implantProductline.isEmpty())
            implantString += (implantProductline + ", ");
        
        if (implantModel != null &&  !implantModel.isEmpty())
            implantString += (implantModel + ", ");

        if (implantDiameter != null &&  !implantDiameter.isEmpty())
            implantString += (ResLibImg.L_DIAMETER + ":"+ implantDiameter + " ");
        
        if (implantDescription != null && !implantDescription.isEmpty()) {
            if (implantString.isEmpty())
                implantString = implantDescription;
            else
                implantString += (" - "+ implantDescription + " ");
        }


        return implantString;
    }

    public boolean isDirty() {        
        return dirty;
    }

    public void setClean() {
        dirty = false;
    }

}
