/*
 * Holds fixed version numbers and a build date integer. It formats them into a short
 * "major.minor.fix.incremental" string and a full string that adds the formatted date. The full
 * string is built once in the constructor and then returned unchanged by toString and
 * getFullVersion.
 */
package ralradex.types;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

/**
 * Romexis version class
 * 
 */
public class RomexisVersion implements Serializable
{

	private static final long serialVersionUID = 3406205078666786627L;

	private int VMAJOR = 6; // release
	private int VMINOR = 4; // feature

	private int VFIX = 7; // fix and sub version number

	private int VINCREMENTAL = 129;

	String m_StringVersion = "";

	/* Build date */
	private int DATE = 20240702;

	private void setBuildDate ()
	{
		try
		{
			// Finds the class file through the class loader and reads its modification time; when
			// the class is loaded from a jar the URI is not a file URI, new File throws, and the
			// catch sets a fixed date instead.
			File f = new File (this.getClass ().getClassLoader ().getResource (this.getClass ().getCanonicalName ().replace ('.', '/') + ".class").toURI ());
			Date date = new Date (f.lastModified ());
			if (date == null)
			{
				return;
			}

			DateFormat dformart = new SimpleDateFormat ("yyyyMMdd");
			String s = dformart.format (date);
			// The "yyyyMMdd" text parses to an eight-digit integer in the same form as DATE.
			this.DATE = Integer.parseInt (s);
		}
		catch (Exception e)
		{
			this.DATE = 20181101;
		}
	}

	/**
	 * Constructor
	 * 
	 */
	public RomexisVersion ()
	{
		// m_StringVersion starts as "", so this branch always runs at construction.
		if ((m_StringVersion == null) || (m_StringVersion.isEmpty ()))
		{
			try
			{
				m_StringVersion = this.VMAJOR + "." + this.VMINOR + "." + this.VFIX + "." + this.VINCREMENTAL + " " + RxTimeTools.formatDate (DATE);
			}
			catch (Exception e)
			{
				m_StringVersion = this.VMAJOR + "." + this.VMINOR + "." + this.VFIX + "." + this.VINCREMENTAL;
			}

		}
	}

	/**
	 * Get short Romexis version
	 * 
	 * @return
	 */
	public String getShortVersion ()
	{
		return this.VMAJOR + "." + this.VMINOR + "." + this.VFIX + "." + this.VINCREMENTAL;
	}

	/**
	 * @return Romexis version in String format
	 */
	@Override
	public String toString ()
	{
		return m_StringVersion;
	}

	public String getFullVersion ()
	{
		return this.m_StringVersion;
	}

	public boolean isEqual (RomexisVersion version)
	{
		// Only major, minor and fix are compared, so versions that differ only in the incremental
		// number count as equal; a null argument throws NullPointerException.
		if ((this.VMAJOR == version.VMAJOR) && (this.VMINOR == version.VMINOR) && (this.VFIX == version.VFIX))
		{
			return true;
		}
		return false;
	}

	public int getMajor ()
	{
		return this.VMAJOR;
	}

	public int getMinor ()
	{
		return this.VMINOR;
	}

	public int getFix ()
	{
		return this.VFIX;
	}

	public static void main (String[] args)
	{
		RxLogWriter.LOG.debug (new RomexisVersion ());
	}
}
