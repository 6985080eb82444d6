/*
 * Bundles the parameters for one render request: panoramic slab width, height and thickness, pixel
 * size, preview and slice flags, render mode, target image size, sharpening, scale, window/level
 * and the RendPreset carrying the visual settings. Instances are built fresh with a default preset
 * or copied from another request. isEqual decides whether two requests match, optionally ignoring
 * the output size.
 */
package torrotor.renderer;

public class RendererRendParams {

    public double m_pixelSize;
    public int m_panthickness;
    public int m_panWidth;
    public int m_panHeight;
    public boolean m_preview;
    public int m_rendMode;
    public boolean m_sliceData;
    public RendPreset m_preset;
    private int m_TargetWidth;
    private int m_TargetHeight;
    public double m_sharpen = 0.0;
    public double m_scaleFactor = 1.0;
    public int m_Window = 0;
    public int m_Level = 0;
    public boolean m_AutoLevels;

    public RendererRendParams() 
    {
        super();
        // A fresh preset has mode 0, so the default render mode set next is 2.
        m_preset = new RendPreset();
        // setze default vom rendMode...
        m_rendMode = m_preset.mode + 2;
    }

    /**
     * Copies every field, but m_preset ends up as the same RendPreset object as in copy, so preset
     * changes made through either object show up in both.
     */
    public RendererRendParams(RendererRendParams copy) 
    {
        super();
        m_pixelSize = copy.m_pixelSize;
        m_panthickness = copy.m_panthickness;
        m_panWidth = copy.m_panWidth;
        m_panHeight = copy.m_panHeight;
        m_preview = copy.m_preview;
        m_rendMode = copy.m_rendMode;
        m_sliceData = copy.m_sliceData;
        m_preset = copy.m_preset;
        m_TargetWidth = copy.m_TargetWidth;
        m_TargetHeight = copy.m_TargetHeight;
        m_sharpen = copy.m_sharpen;
        m_scaleFactor = copy.m_scaleFactor;
        m_Window = copy.m_Window;
        m_Level = copy.m_Level;
        m_AutoLevels = copy.m_AutoLevels;
    }
    
    @Override
    public String toString()
    {
        // Calls m_preset.valuesToString, so m_preset must not be null here.
        String s = String.format("RendererRendParams pan[%d,%d,%d], targetSize: [%d,%d],rendMode:%d, preset:%s",m_panWidth,m_panHeight,m_panthickness,m_TargetWidth,m_TargetHeight,m_rendMode,this.m_preset.valuesToString());
        return s;
    }

    /**
     * Sets width and height of the target.
     */
    public void setTargetSize(int width, int height) {
        // Width is assigned directly and height goes through setTargetHeight; neither value is
        // checked.
        m_TargetWidth = width;
        setTargetHeight(height);
    }

    /**
     * Gets the Target Height
     */
    public int getTargetHeight() {
        return m_TargetHeight;
    }

    /**
     * Sets the Target Height
     */
    public void setTargetHeight(int height) {
        m_TargetHeight = height;
    }

    /**
     * Gets the Target Width
     */
    public int getTargetWidth() {
        return m_TargetWidth;
    }

    /**
     *
     * @param obj
     * @return Wenn alle Felder der gegebenen Klasse mit den gleichen der ihn
     * aufrufenden gleich sind, wird true returniert
     */
    public boolean isEqual(RendererRendParams obj, boolean ignoreTargetSize) {
        boolean eq = false;
        // Requires non-null obj and obj.m_preset. With ignoreTargetSize true, target width, target
        // height and m_scaleFactor are all skipped, so requests differing only in output size or
        // scale count as equal. Doubles such as m_pixelSize and m_sharpen must match exactly.
        eq = obj.m_pixelSize == m_pixelSize
                && obj.m_panthickness == m_panthickness
                && obj.m_panWidth == m_panWidth
                && obj.m_panHeight == m_panHeight
                && obj.m_preview == m_preview
                && obj.m_rendMode == m_rendMode
                && obj.m_sliceData == m_sliceData
                && obj.m_preset.isEqual(this.m_preset)
                && (ignoreTargetSize || obj.m_TargetWidth == m_TargetWidth)
                && (ignoreTargetSize || obj.m_TargetHeight == m_TargetHeight)
                && obj.m_sharpen == m_sharpen
                && obj.m_Window == m_Window
                && obj.m_Level == m_Level
                && obj.m_AutoLevels == m_AutoLevels
                && (ignoreTargetSize || obj.m_scaleFactor == m_scaleFactor);
        return eq;
    }
}
