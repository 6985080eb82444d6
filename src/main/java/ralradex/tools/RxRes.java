/*
 * Holds the process-wide language and country in static fields and uses them to load resource
 * bundles and read strings from them. Call setLocale and setAltPath before getResBundle, because
 * getResBundle reads both to choose a locale and to choose between a properties file on disk and
 * the class-path bundle. getResBundle also stores the bundle name in m_LastBundle. The
 * two-argument getResString uses that name to reload the same bundle in English when a key is
 * missing or blank. The other helpers build icon names and read strings with a default supplied by
 * the caller.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * RxRes: Encapsulates some of the complexities of using ResourceBundle.
 */
public class RxRes 
{
/// Fields
// Constants
	public static final String DEFAULT_LANGUAGE = "en";
	/**
	 * Together with DEFAULT_LANGUAGE this is the starting locale, and getResBundle maps exactly
	 * this pair to the Locale.US constant.
	 */
	public static final String DEFAULT_COUNTRY = "US";

/** string language string code*/
   	private   static String m_strLanguage = DEFAULT_LANGUAGE; 
/** string country string code*/
   	private   static String m_strCountry  = DEFAULT_COUNTRY;
        
/** alternative path for resource files (used when running test applications) */
    private static String    m_AltPath;
    
/** name of the last loaded resource bundle. */
    static String            m_LastBundle;


/// Constructors
    protected RxRes()
    {
    }

/// Public methods
    public static Locale getLocale() { return new Locale( m_strLanguage, m_strCountry ); }
    
    public static String getLanguage() { return new String ( m_strLanguage ); }
       
        

/**
 * Set alternative path for resource files. 
 * 
 * This is intended for running tests with classes that access resource files where
 *  the resource files are not directly accessible (within a jar file).
 *  Call it before running the test or program.
 * @param path 
 */
    public static void setAltPath(String path)
    {
        // Remove leading or trailing quotes
        if(path.startsWith("\""))
            path = path.substring(1, path.length());
        // A lone quote character is removed by the first check and leaves an empty string, which
        // this check does not change.
        if(path.endsWith("\""))
            path = path.substring(0, path.length()-1);
        // The path always ends with the platform separator so that getResBundle can append the
        // file name directly; on Windows "C:\res" becomes "C:\res\".
        if(!path.endsWith(File.separator ))
            path += File.separator;
        m_AltPath = new String(path);
        RxLogWriter.LOG.debug("RxRes:setAltPath:"+path+":"+File.separator);

    }



/**
 * Set the selected language.
 * @param strLanguage the two letter language String to be selected,
 *   like  "de" for German. If the language code equals 'en' and no
 *   country code is given, the current country code is kept.
 */
    public static void setLocale( String strLanguage
                                , String strCountry
                                )
    {
        // The language is always replaced, but the country only when a non-blank country is given
        // or the language is not "en". For example, setLocale("en", null) after ("de", "DE") keeps
        // "DE", while setLocale("fr", null) stores a null country.
        m_strLanguage = strLanguage;
        
        if ((strCountry != null && strCountry.trim().length() >= 1)
                 || !m_strLanguage.equals(DEFAULT_LANGUAGE) )
            m_strCountry  = strCountry;

    }

/// Protected Methods


/**
 * Retrieves the resource bundle of the given filename.
 * @param strFileName the file name of the resource bundle.
 */
    protected static ResourceBundle getResBundle( String strFileName )
    {
        // The name is recorded before loading and shared by all callers, so the English fallback
        // in getResString reloads the bundle named in the most recent call here, not necessarily
        // the bundle passed to it.
        m_LastBundle = new String(strFileName);
        final ResourceBundle    oRB;
        Locale                  oLocale = null;

        // Any pair other than en/US builds a new Locale, and that Locale is also used when the
        // disk file below is absent or unreadable.
        if(     (m_strLanguage.equals(DEFAULT_LANGUAGE))
             && (m_strCountry.equals(DEFAULT_COUNTRY)) )
        {
        	oLocale = Locale.US;
        }
        else
        {
            oLocale = new Locale( m_strLanguage, m_strCountry );
        }
        // The disk file name uses only the language code and ignores the country: bundle "Msg"
        // with language "de" is looked up as "<path>Msg_de.properties".
        if (m_AltPath != null){
        	// Load .properties file at runtime
        	String filename = m_AltPath + strFileName+"_"+m_strLanguage+".properties";
        	File file = new File(filename);
        	if(file.exists()) {
        		RxLogWriter.LOG.debug( "RxRes:getResBundle:loading resource from file:"+filename);
        		try {
        			// A PropertyResourceBundle built directly from a stream has no parent, so keys
        			// missing from this file are not looked up in any other bundle.
        			ResourceBundle rb = new PropertyResourceBundle(new FileInputStream(file));
        			return rb;
        		} catch (IOException ex) {
        			RxLogWriter.LOG.error(ex);
        			// try loading from jar or default values
        			return  ResourceBundle.getBundle(strFileName,oLocale);
        		}

        	} else {
        		RxLogWriter.LOG.debug("RxRes:getResBundle:resource file:"+filename+" does not exist");
        		return  ResourceBundle.getBundle(strFileName,oLocale);
        	}

        }
        else {
        	// Save default locale
        	Locale oDefaultLocale = Locale.getDefault();
            // Change the default locale because ResourceBundle looks for language
            // specific resource files for the system default locale when no user
            // specific language is set.
            Locale.setDefault(oLocale);
            // Getting the bundle while the JVM default locale equals oLocale means the getBundle
            // fallback search, which consults the default locale, cannot pick up the system
            // language; the old default is restored right after.
            oRB = ResourceBundle.getBundle( strFileName, oLocale  );
            // Return default locale
            Locale.setDefault(oDefaultLocale);
            return oRB;
        }
    }

/**
 * Retrieves a string from the resource bundle.
 * @param bundle the resource bundle to be searched
 * @param strKey the key of the wanted string.
 */    
    protected static String getResString( final ResourceBundle bundle
                                        , final String strKey
                                        )
    {
        String str = null;
        try
        {
            str = bundle.getString( strKey );
            // A blank value is treated like a missing key, because the thrown exception sends both
            // cases into the same English fallback.
            if ( str.trim().length() <  1 )
                throw ( new Exception( "Empty String for:"+strKey+":in:"+m_LastBundle+"_"+bundle.getLocale()));
        }
        catch ( Exception ex )
        {
        	RxLogWriter.LOG.debug("RxRes:getResString:"+ex.getLocalizedMessage());
            
            // Fall back to the English bundle
            final ResourceBundle rb = ResourceBundle.getBundle( m_LastBundle, new Locale (DEFAULT_LANGUAGE, DEFAULT_COUNTRY));
            // The English bundle is loaded by the name in m_LastBundle, not derived from the
            // bundle argument; if it also lacks the key, control falls through to the exception
            // message below.
            if (rb != null) {
            	try
            	{
            		str = rb.getString(strKey);
            		return str.trim();
            	} catch (Exception e) 
            	{
            		
            	}
            }
            // When neither bundle yields a value, the caller gets the exception text, such as
            // "Empty String for:key:in:..." or the missing-resource message, in place of a
            // resource string.
            str = ex.getMessage();
        }
        if (str != null )
        	str = str.trim();
        return str;
    }

    
    
    
    public static ImageIcon loadIcon(final String strIconName) {
        return null;
   }


    /**
     * Builds the name of the 2x version of an icon.
     * For example Button_New.png becomes Button_New@2x.png.
     * Names that do not consist of exactly one name part and one extension are returned unchanged.
     *
     * @param iconName - name of the icon resource at hand, possibly with or without path.
     * @return name of the 2x version or the parameter value given, or an empty string for null.
     */
    public static String get2xSizeIconName(final String iconName) {
        if (iconName == null) return "";

        // The split is on every dot, so "a.b.png", a folder name containing a dot, or a trailing
        // dot gives other than two parts and returns the name unchanged.
        String[] parts = iconName.split("\\.");

        String bigname = iconName;
        if (parts.length == 2) {
            bigname = parts[0].concat("@2x.").concat(parts[1]);
        }

        return bigname;
    }

    /**
     * Retrieves a string from the resource bundle
     * or in the case of a failure returns the default string.
     * @param bundle the bundle to examine.
     * @param strKey the key of the searched string.
     * @param strDefault the default string.
     */    
    protected static String getResString( final ResourceBundle bundle
                                        , final String strKey
                                        , final String strDefault
                                        )
    {
    	// Unlike the two-argument form, this version never falls back to English: a null bundle or
    	// any lookup failure yields strDefault, which is trimmed unless null.
    	if (bundle == null) {
    		return strDefault;
    	}
        String str = null;
        try
        {
            str = bundle.getString( strKey );
        }
        catch ( Exception ex )
        {
            str = strDefault;
        }
        if (str != null ) 
        	str = str.trim();
        return str;
    }
}
