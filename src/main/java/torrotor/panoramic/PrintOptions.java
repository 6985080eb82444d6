/*
 * Holds six print settings, filled either from explicit constructor arguments or from numbered
 * local settings.
 */
package torrotor.panoramic;

import ralradex.types.CLocalSettings;

/**
 * Simple container keeping options for printing
 *
 */
public class PrintOptions {

    public  boolean m_ColorOption;
    public  boolean m_HighResolution;
    public  boolean m_LargeFonts;
    public  boolean m_Wysiwyg;
    public  boolean m_ScaleWithVoxelSize;
    public  int     m_FontSize;



    /**
     * Arguments are stored in the order given; printAsShown sets m_Wysiwyg.
     */
    public PrintOptions(boolean colorImg, boolean highRes, boolean largeFonts, boolean printAsShown,boolean scaleWithVoxelSize,int fontSize){
        this.m_ColorOption = colorImg;
        this.m_HighResolution=highRes;
        this.m_LargeFonts=largeFonts;
        this.m_Wysiwyg=printAsShown;
        this.m_ScaleWithVoxelSize = scaleWithVoxelSize;
        this.m_FontSize=fontSize;

    }

    // reads the printer options from the local settings
    public PrintOptions(){
        // Each flag becomes true only when getIntVal returns exactly 1, so a stored 2 reads as
        // false.
        this.m_ColorOption=CLocalSettings.getIntVal(530,1)==1;
        this.m_HighResolution=CLocalSettings.getIntVal(531,0)==1;
        this.m_LargeFonts=CLocalSettings.getIntVal(533,0)==1;
        this.m_Wysiwyg=CLocalSettings.getIntVal(534,0)==1;
        // The font size takes the stored integer as it is, with no range check.
        this.m_FontSize=CLocalSettings.getIntVal(535,0);
        this.m_ScaleWithVoxelSize=CLocalSettings.getIntVal(536,0)==1;
    }


}
