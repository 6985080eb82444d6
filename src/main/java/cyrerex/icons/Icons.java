/*
 * Loads JavaFX images from resources stored next to this class. The constants name the alert icon
 * files. loadFxIcon logs every failure and returns null. loadIcon tries size and dark-mode
 * variants of a name, falling back to the plain file. Both methods resolve names relative to the
 * package of Icons, so callers pass bare file names.
 */
package cyrerex.icons;

import java.io.InputStream;

import javafx.scene.image.Image;

import ralradex.tools.RxLogWriter;

public class Icons
{

    /**
     * Each light constant and its dark counterpart name the same file, so choosing the dark
     * constant gives the same image.
     */
    public static final String FX_ALERT_INFORMATION = "option_information_w.png";
    public static final String FX_ALERT_INFORMATION_DARK = "option_information_w.png";

    public static final String FX_ALERT_WARNING = "option_warning_w.png";
    public static final String FX_ALERT_WARNING_DARK = "option_warning_w.png";

    public static final String FX_ALERT_QUESTION = "option_question_w.png";
    public static final String FX_ALERT_QUESTION_DARK = "option_question_w.png";

    public static final String FX_ALERT_ERROR = "option_error_w.png";
    public static final String FX_ALERT_ERROR_DARK = "option_error_w.png";

    /**
     * Loads an icon image file from "cyrerex.icons"
     * 
     * @param strIconName The file name of the icon
     * @return The javaFX Image, or null if it could not be loaded
     */
    public static Image loadFxIcon(String strIconName)
    {
        Image image = null;
        if(strIconName != null) {
            // A name without a leading slash is resolved relative to this class's package.
            InputStream is = Icons.class.getResourceAsStream(strIconName);
            if(is == null) {
                RxLogWriter.LOG.error("Could not load icon image '" + strIconName + "'!");
            } else {
                image = new Image(is);
            }
        } else {
            RxLogWriter.LOG.error("Tried to load an icon image with file name null!");
        }
        // This check also fires after either error branch above, so a failed load writes two error
        // lines.
        if(image == null)
            RxLogWriter.LOG.error("Returning 'null' for an JavaFX icon image!");
        return image;
    }
    

    /**
     * Loads an icon, preferring the "@2x" variant and, for dark mode, the "_OnDark" variants,
     * falling back to the plain file name.
     */
    public static Image loadIcon(String strIconName, boolean dark)
    {
        String[] strs=strIconName.split("\\.");
        InputStream is = null;
        if (!dark)
        {
        	String name=strs[0]+"@2x."+strs[1];
        	is = Icons.class.getResourceAsStream(name);
        	if (is==null)
        	{
        		RxLogWriter.LOG.debug("FAILED:"+name);
        		is = Icons.class.getResourceAsStream(strIconName);
        	}
        	return new Image(is);
        }
        else
        {
        	is = Icons.class.getResourceAsStream(strs[0]+"_OnDark@2x."+strs[1]);
        	if (is==null)
        	{
        		is = Icons.class.getResourceAsStream(strs[0]+"_OnDark."+strs[1]);
        	}
        	if (is==null)
        	{
        		is = Icons.class.getResourceAsStream(strIconName);
        	}
			Image i=new Image(is);
			i.getWidth();
			i.getHeight();
        	return i;
        }
    }
}
