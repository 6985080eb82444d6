/*
 * Holds one serializable set of 3D rendering settings: render mode, threshold, brightness,
 * contrast, gamma, transparency, overlay and plane toggles, three threshold/opacity pairs, shading
 * strength, and a pseudo-color transfer function given by parallel point and color arrays. The
 * no-argument constructor seeds the transfer function from PseudoColors defaults. Every other
 * field starts from its declared default until a plain setter overwrites it. Setters store
 * references as given, so arrays passed in stay shared with the caller. valuesToString gives a
 * short summary for logging, and isEqual compares two presets field by field, with special
 * handling for the two transfer-function arrays.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Arrays;

import sellemex.tools.PseudoColors;

public class RendPreset implements Serializable {

    /**
     * Changing this value makes presets serialized earlier fail to deserialize with an
     * InvalidClassException, so keep it while the field layout stays compatible.
     */
    private static final long serialVersionUID = 2;
    public String m_Name;
    BufferedImage bi;
    /**
     * Has no initializer, so a new preset has mode 0; RendererRendParams derives its default
     * render mode from this value.
     */
    int mode;
    boolean smoothing = false;
    /**
     * Default threshold, brightness and contrast for a new preset; their setters accept any int
     * without range checks.
     */
    int threshold = 1500;
    int brightness = 2000;
    int contrast = 3000;
    double gamma = 1.0;
    int transparency = 2;
    boolean overlay = false;
    /**
     * Starts at -1, unlike the first threshold which starts at 1500.
     */
    int threshold2 = -1;
    int transparency2 = 0;
    Color overlay_color;
    boolean voibox = false;
    boolean xplane = false;
    boolean yplane = false;
    boolean zplane = false;
    boolean hidelines = false;
    boolean perspective = false;
    boolean builtin = true;
    /**
     * The three threshold/opacity pairs have no initializer, so they start at 0 and 0.0 until set
     * through the MThreshold and MOpacity accessors.
     */
    int mThreshold1;
    int mThreshold2;
    int mThreshold3;
    double mOpacity1;
    double mOpacity2;
    double mOpacity3;
    /**
     * Stays null until set, and isEqual compares it by reference, not by content.
     */
    double[] mRawOpacity;
    boolean linkOpacities = true;
    double shadingStrength = 1.0;
    int version;
    int order;
    /**
     * pointArray and colorArray are filled from PseudoColors defaults in the constructor and
     * compared element by element in isEqual, while points is compared only by reference.
     */
    Point2D[] pointArray;
    Color[] colorArray;
    double[] points;

    
    /**
     * Only the transfer-function arrays get non-default values here; m_Name, mRawOpacity and
     * points stay null until set.
     */
    public RendPreset() {
        super();
        pointArray =  PseudoColors.getDefaultPseudoPointsFor3D();
        colorArray = PseudoColors.getDefaultPseudoColors();
    }

    /**
     * @return the m_Name
     */
    public String getName() {
        return m_Name;
    }

    /**
     * @param name the m_Name to set
     */
    public void setName(String name) {
        this.m_Name = name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Stores the caller's array without copying, so later edits to that array change this preset
     * too.
     */
    public void setPointArray(Point2D[] pArray) {
        pointArray = pArray;

    }

    public Point2D[] getPointArray() {
        return pointArray;
    }

    /**
     * Also stored by reference; a different array with the same values makes isEqual return false.
     */
    public void setPoints(double[] points) {
        this.points = points;
    }

    public double[] getPoints() {
        return points;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getContrast() {
        return contrast;
    }

    public Color[] getColorArray() {
        return colorArray;
    }

    public void setColorArray(Color[] cArray) {
        colorArray = cArray;
    }

    public boolean getSmoothing() {
        return smoothing;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public double getGamma() {
        return gamma;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public boolean getBuiltin() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    /**
     * @return the mThreshold1
     */
    public int getMThreshold1() {
        return mThreshold1;
    }

    /**
     * @param mThreshold1 the mThreshold1 to set
     */
    public void setMThreshold1(int mThreshold1) {
        this.mThreshold1 = mThreshold1;
    }

    /**
     * @return the mThreshold2
     */
    public int getMThreshold2() {
        return mThreshold2;
    }

    /**
     * @param mThreshold2 the mThreshold2 to set
     */
    public void setMThreshold2(int mThreshold2) {
        this.mThreshold2 = mThreshold2;
    }

    /**
     * @return the mThreshold3
     */
    public int getMThreshold3() {
        return mThreshold3;
    }

    /**
     * @param mThreshold3 the mThreshold3 to set
     */
    public void setMThreshold3(int mThreshold3) {
        this.mThreshold3 = mThreshold3;
    }

    /**
     * @return the mOpacity1
     */
    public double getMOpacity1() {
        return mOpacity1;
    }

    /**
     * @param mOpacity1 the mOpacity1 to set
     */
    public void setMOpacity1(double mOpacity1) {
        this.mOpacity1 = mOpacity1;
    }

    /**
     * @return the mOpacity2
     */
    public double getMOpacity2() {
        return mOpacity2;
    }

    /**
     * @param mOpacity2 the mOpacity2 to set
     */
    public void setMOpacity2(double mOpacity2) {
        this.mOpacity2 = mOpacity2;
    }

    /**
     * @return the mOpacity3
     */
    public double getMOpacity3() {
        return mOpacity3;
    }

    /**
     * @param mOpacity3 the mOpacity3 to set
     */
    public void setMOpacity3(double mOpacity3) {
        this.mOpacity3 = mOpacity3;
    }

    /**
     * @return the mRawOpacity
     */
    public double[] getMRawOpacity() {
        return mRawOpacity;
    }

    /**
     * @param mRawOpacity the mRawOpacity to set
     */
    public void setMRawOpacity(double[] mRawOpacity) {
        this.mRawOpacity = mRawOpacity;
    }

    /**
     * @return the linkOpacities
     */
    public boolean getLinkOpacities() {
        return linkOpacities;
    }

    /**
     * @param linkOpacities the linkOpacities to set
     */
    public void setLinkOpacities(boolean linkOpacities) {
        this.linkOpacities = linkOpacities;
    }

    /**
     * @return the shadingStrength
     */
    public double getShadingStrength() {
        return shadingStrength;
    }

    /**
     * @param shadingStrength the shadingStrength to set
     */
    public void setShadingStrength(double shadingStrength) {
        this.shadingStrength = shadingStrength;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(int order) {
        this.order = order;
    }
    
    /**
     * Reports only mode, brightness, contrast, threshold and transparency; with defaults the
     * result reads "mode: 0, B: 2000, C: 3000 T: 1500 Tran: 2  ".
     */
    public String valuesToString(){
        String str = String.format("mode: %d, B: %d, C: %d T: %d Tran: %d  ",getMode(),getBrightness(),getContrast(),getThreshold(),getTransparency());
        return str;
        
    }
    
    /**
     *
     * @param obj
     * @return Wenn alle Felder der gegebenen Klasse mit den gleichen der ihn
     * aufrufenden gleich sind, wird true returniert
     */
    public boolean isEqual(RendPreset obj) {
        boolean eq = false;
        // Requires a non-null obj. Primitive fields are compared by value, and doubles such as
        // gamma must match exactly. Object fields such as m_Name, bi, overlay_color, mRawOpacity
        // and points are compared with ==, so they match only when both presets hold the same
        // instance or both hold null.
        eq = obj.m_Name == m_Name
                && obj.bi == bi
                && obj.mode == mode
                && obj.smoothing == smoothing
                && obj.threshold == threshold
                && obj.brightness == brightness
                && obj.contrast == contrast
                && obj.gamma == gamma
                && obj.transparency == transparency
                && obj.overlay == overlay
                && obj.threshold2 == threshold2
                && obj.transparency2 == transparency2
                && obj.overlay_color == overlay_color
                && obj.voibox == voibox
                && obj.xplane == xplane
                && obj.yplane == yplane
                && obj.zplane == zplane
                && obj.hidelines == hidelines
                && obj.perspective == perspective
                && obj.builtin == builtin
                && obj.mThreshold1 == mThreshold1
                && obj.mThreshold2 == mThreshold2
                && obj.mThreshold3 == mThreshold3
                && obj.mOpacity1 == mOpacity1
                && obj.mOpacity2 == mOpacity2
                && obj.mOpacity3 == mOpacity3
                && obj.mRawOpacity == mRawOpacity
                && obj.linkOpacities == linkOpacities
                && obj.shadingStrength == shadingStrength
                && obj.version == version
                && obj.order == order
                && obj.points == points;
        // The transfer-function arrays are checked only after every other field matched; they must
        // be null together, or both non-null with equal elements.
        if (eq == true) {
            boolean pointequ = false;
            // One null and one non-null array leaves pointequ false, which makes the presets
            // unequal.
            if (obj.pointArray == null && pointArray == null) {
                pointequ = true;
            } else {
                if (obj.pointArray != null && pointArray != null) {
                    // Arrays.equals calls Point2D.equals on each pair, so separate point objects
                    // with the same coordinates still match.
                    pointequ = Arrays.equals(obj.pointArray, pointArray);
                }
            }
            boolean colorequ = false;
            if (obj.colorArray == null && colorArray == null) {
                colorequ = true;
            } else {
                if (obj.colorArray != null && colorArray != null) {
                    // Color.equals compares the packed RGB and alpha value, so distinct Color
                    // objects of the same color match.
                    colorequ = Arrays.equals(obj.colorArray, colorArray);
                }
            }
            if (pointequ == true && colorequ == true) {
                return true;
            } else {
                return false;
            }
        }
        return eq;
    }

	
}
