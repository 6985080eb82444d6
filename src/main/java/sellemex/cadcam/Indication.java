/*
 * Describes one kind of restoration that can be chosen for an order, with flags saying what else
 * the order may set for it: bridge, implant, material, shade and half. The flags come either from
 * a property bitmap in the five-argument constructor or from another Indication through the copy
 * constructor. Bridge spans are kept as a list of BridgeIndicator entries, which getBridgeFullName
 * turns into a display name, and an optional OrderImplant holds implant details. Changes to the
 * bridge list set a dirty flag, which setClean clears along with the implant's.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;

import ralradex.types.RxSettings;

/**
 * Indication for the CAD/CAM-order.
 * 
 * Also contains parameters for implants
 */
public class Indication implements Serializable {
    final long serialVersionUID = 1L;

    int indicationId;
    String indicationName;
    
    boolean selected;
    /**
     * Transient, so it is not serialized and is null after deserialization until setButton is
     * called again. setButtonEnabled checks it for null.
     */
    transient JToggleButton togglebutton;

    Color indicationColor;
    boolean isBridge = false;

    /**
     * Null until the first addBridgeIndicator call or until a list is passed in; getBridgeFullName
     * treats null and empty alike.
     */
    List<BridgeIndicator> selectedBridgeIndicators;

    OrderImplant orderImplant;
    boolean canHaveImplant = false;
    

    boolean dirty = false;
    
    String indicationIconName;

    boolean canSelectMaterial;
    boolean canSelectShade;
    boolean mustSelectHalf;
    

    // Indication properties as a bitmap
    public static final int IS_BRIDGE = 1;
    public static final int CAN_HAVE_IMPLANT = 2;
    public static final int CAN_SELECT_MATERIAL = 4;
    public static final int CAN_SELECT_SHADE = 8;
    public static final int MUST_SELECT_HALF = 16;
    
    /**
     * Indication type numbers, counted 1 to 13 rather than in powers of two, so unlike the
     * property bits above they cannot be OR-ed together.
     */
    public static final int CROWN = 1;
    public static final int COPING = 2;
    public static final int INLAY_ONLAY = 3;
    public static final int VENEER = 4;
    public static final int PONTIC = 5;
    public static final int TEMPORARY = 6;
    public static final int ABUTMENT = 7;
    public static final int PRINTED_MODEL_3D = 8;
    public static final int BRIDGE = 9;
    public static final int IMPLANT_GUIDE = 10;
    public static final int ALIGNER = 11;
    public static final int DENTURE = 12;
    public static final int IMPLANT_CROWN = 13;
    
    public Indication() {

    }

    /**
     * All property flags stay false with this constructor.
     */
    public Indication(int indicationId, String indicationName, Color indicationColor, String indicationIconName) {
        this.indicationId = indicationId;
        this.indicationName = indicationName;
        this.indicationColor = indicationColor;
        this.indicationIconName = indicationIconName;
    }
    
    public Indication(int indicationId, String indicationName, Color indicationColor, String indicationIconName, int propertyBitmap) {
        this.indicationId = indicationId;
        this.indicationName = indicationName;
        this.indicationColor = indicationColor;
        this.indicationIconName = indicationIconName;  
        
        // Each flag tests one bit. For example, a bitmap of 13 (1+4+8) makes the indication a
        // bridge whose material and shade can be chosen, while canHaveImplant and mustSelectHalf
        // stay false.
        this.isBridge = (propertyBitmap & IS_BRIDGE) != 0;
        this.canHaveImplant = (propertyBitmap & CAN_HAVE_IMPLANT) != 0;
        this.canSelectMaterial = (propertyBitmap & CAN_SELECT_MATERIAL) != 0;
        this.canSelectShade = (propertyBitmap & CAN_SELECT_SHADE) != 0;
        this.mustSelectHalf = (propertyBitmap & MUST_SELECT_HALF) != 0;
    }
    
    /**
     * The implant and the bridge list are shared with the prototype rather than copied, so later
     * changes through either Indication show in both. Selection, the dirty state and the button
     * start at their defaults.
     */
    public Indication(Indication prototype) {
        this.indicationId = prototype.getIndicationId();
        this.indicationName= prototype.getIndicationName();
        this.indicationColor = prototype.getIndicationColor();
        this.isBridge = prototype.isBridge();
        this.canHaveImplant = prototype.isCanHaveImplant();
        this.canSelectMaterial = prototype.isCanSelectMaterial();
        this.canSelectShade = prototype.isCanSelectShade();
        this.mustSelectHalf = prototype.isMustSelectHalf();
        
        OrderImplant protoImplant = prototype.getOrderImplant();
        if (protoImplant != null)
            this.orderImplant = protoImplant;        
        
        List<BridgeIndicator> protoBridgeIndicators = prototype.getSelectedBridgeIndicators();
        // An empty prototype list is not taken over, so this field stays null.
        if (protoBridgeIndicators != null && !protoBridgeIndicators.isEmpty())
            this.selectedBridgeIndicators = protoBridgeIndicators;
 
    }
    
    public int getIndicationId() {
        return indicationId;
    }

    public void setIndicationId(int indicationId) {
        this.indicationId = indicationId;
    }

    public String getIndicationName() {
        return indicationName;
    }

    public void setIndicationName(String indicationName) {
        this.indicationName = indicationName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // togglebutton must have been set through setButton before this call; the button's state
        // is updated together with the field.
        this.selected = selected;
        this.togglebutton.setSelected(selected);
    }

    public Color getIndicationColor() {
        return indicationColor;
    }

    public void setIndicationColor(Color indicationColor) {
        this.indicationColor = indicationColor;
    }

    public boolean isBridge() {
        return isBridge;
    }

    public void setBridge(boolean isBridge) {
        this.isBridge = isBridge;
    }

    public OrderImplant getOrderImplant() {
        return orderImplant;
    }

    public void setOrderImplant(OrderImplant orderImplant) {
        this.orderImplant = orderImplant;
    }

    public boolean isCanHaveImplant() {
        return canHaveImplant;
    }

    public void setCanHaveImplant(boolean canHaveImplant) {
        this.canHaveImplant = canHaveImplant;
    }

    public String getIndicationIconName() {
        return indicationIconName;
    }

    public void setIndicationIconName(String indicationIconName) {
        this.indicationIconName = indicationIconName;
    }

    public String getBridgeFullName() {
        String bridgeFullName = indicationName;

        // Finds the entries with the smallest and largest order number in one pass, so the list's
        // own order does not matter. For example, entries with orders 3 (16–15) and 2 (17–16) give
        // first = order 2 and last = order 3, so the name gets a space plus tooth 17 and tooth 15,
        // joined by a dash.
        if (selectedBridgeIndicators != null && !selectedBridgeIndicators.isEmpty()) {
            BridgeIndicator firstIndicator = null;
            BridgeIndicator lastIndicator = null;
            for (BridgeIndicator indicator : selectedBridgeIndicators) {
                int indOrderNumber = indicator.getOrderNumber();
                if (lastIndicator == null || indOrderNumber > lastIndicator.getOrderNumber())
                    lastIndicator = indicator;
                if (firstIndicator == null || (indOrderNumber < firstIndicator.getOrderNumber()))
                    firstIndicator = indicator;
            }
            if (firstIndicator != null && lastIndicator != null) {
                // Both tooth numbers are converted with the numbering setting read from
                // RxSettings, so the suffix is not fixed to FDI numbers.
                int defaultToothNumbering = RxSettings.getGN(100, 0);
                String firstTooth = Tooth.getToothNumberInCurrentSystem(firstIndicator.getTooth1Id(), defaultToothNumbering);
                String lastTooth = Tooth.getToothNumberInCurrentSystem(lastIndicator.getTooth2Id(), defaultToothNumbering);
                bridgeFullName += (" "+ firstTooth + "-" + lastTooth);
            }
        }
        return bridgeFullName;
    }

    public void addBridgeIndicator(BridgeIndicator bridgeInd) {
        if (selectedBridgeIndicators == null)
            selectedBridgeIndicators = new ArrayList<BridgeIndicator>();

        // Duplicates are not checked, so the same indicator can be added twice.
        selectedBridgeIndicators.add(bridgeInd);
        dirty = true;
    }

    public void removeBridgeIndicator(BridgeIndicator bridgeInd) {
        if (selectedBridgeIndicators != null && selectedBridgeIndicators.contains(bridgeInd))
            selectedBridgeIndicators.remove(bridgeInd);
        // The flag is set even when the indicator was not in the list.
        dirty = true;
    }

    public List<BridgeIndicator> getSelectedBridgeIndicators() {
        return selectedBridgeIndicators;
    }

    public void setSelectedBridgeIndicators(List<BridgeIndicator> selectedBridgeIndicators) {
        // Does not touch the dirty flag, unlike add and remove.
        this.selectedBridgeIndicators = selectedBridgeIndicators;
    }

    public void setButton(JToggleButton button) {
        this.togglebutton = button;
    }

    public void setButtonEnabled(boolean flag) {
        if (togglebutton != null)
            togglebutton.setEnabled(flag);
    }

    public boolean isDirty() {        
        boolean contentDirty = false;
        if (orderImplant != null)
            contentDirty = orderImplant.isDirty();
        return dirty;
    }

    /**
     * Clears the implant's flag too, so one call resets the whole indication.
     */
    public void setClean() {
        if (orderImplant != null)
            orderImplant.setClean();
        dirty = false;
    }

    public boolean isCanSelectMaterial() {
        return canSelectMaterial;
    }

    public boolean isCanSelectShade() {
        return canSelectShade;
    }

    public boolean isMustSelectHalf() {
        return mustSelectHalf;
    }

    public void setMustSelectHalf(boolean mustSelectHalf) {
        this.mustSelectHalf = mustSelectHalf;
    }
    
}
