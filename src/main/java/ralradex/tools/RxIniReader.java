/*
 * Parses an INI-style text file into top-level properties and named sections of string keys and
 * values, lets callers read and change them in memory, and writes them back out. Lines before the
 * first section header go to m_Props, and later lines go to the section opened last. All reading
 * happens in the constructor. setParameter changes only memory until saveIni rewrites the file,
 * which drops comments and the original line order.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxIniReader {
	
	private File m_File;
	/**
	 * Maps a section name to its key/value table. On load a section is stored only if it has at
	 * least one key, and a repeated section name replaces the earlier table.
	 */
	private Hashtable<String, Hashtable<String, String>> m_Sections = new Hashtable<>();
	private Hashtable<String, String> m_Props = new Hashtable<>();
	private Matcher match;
	private Pattern sectionPat;
	
	public static final String SECTION = "^\\[.+\\]";


	public RxIniReader(String fileName) throws Throwable {
		this(new	File(fileName));
	}
	public RxIniReader(File file) throws Throwable {
		m_File	=	file;
		// A missing or unreadable file is logged and construction fails with a bare Exception.
		if	(!file.exists() || !file.canRead())	{
			RxLogWriter.LOG.error("Romexis IniReader: Can't read " + file);
			throw new Exception();
		}
		try {
			sectionPat = Pattern.compile(SECTION);
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String section = "";
			String line;
			boolean bSection = false;
			String paramName,paramValue;
			Hashtable<String, String> params = new Hashtable<>();

			while	((line = in.readLine()) != null) {
				line = line.trim();
				match = sectionPat.matcher(line);
				if (match.find()) {
					bSection = true;
					if (params != null) {
						if (params.size()	> 0 && m_Sections != null)
							m_Sections.put(section, params);
					}
					// Strips the brackets, so "[Main]" opens section "Main"; the keys of the
					// previous section were stored just above, when this next header appeared.
					section = line.substring(match.start()+1,	match.end()-1);
					params = new Hashtable<>();
				}
				// skip comment lines starting with ; # ' or //
				if (line.indexOf('=') > 0
						&& line.indexOf(';')	!= 0
						&& line.indexOf('#')	!= 0
						&& line.indexOf('\'') != 0
						&& line.indexOf("//") != 0) {
					// Splits at the first '=', so "url = a=b" gives key "url" and value "a=b". A
					// line starting with '=' is skipped, because the index must be above zero.
					paramName = line.substring(0, line.indexOf('='));
					paramValue =	line.substring(line.indexOf('=')+1,	line.length());
					paramName	=	paramName.trim();
					paramValue =	paramValue.trim();
					if	(bSection) {
						params.put(paramName, paramValue);
					} else {
						m_Props.put(paramName, paramValue);
					}
				}
			}
			// Stores the last section, since no later header flushes it. If an exception ends the
			// loop, whatever was parsed up to that point is kept.
			if	(bSection && params.size() > 0)	m_Sections.put(section,	params);
			fr.close();
		} catch	(Exception e)	{
        }
	}
	
	public void printToStream(PrintStream out) {
		Enumeration<String>	eSections	=	m_Sections.keys();
		String key, paramValue;
		TreeSet<String> propSet = new TreeSet<>();
		propSet.addAll(m_Props.keySet());
		for	(Iterator<String> iterator =	propSet.iterator();iterator.hasNext();)	{
			key =	iterator.next();
			paramValue = m_Props.get(key);
			out.println(key +	" = " +	paramValue);
		}
		if	(m_Props.size() >	0)	out.println();
		// Sections come out in Hashtable enumeration order, not sorted, while the keys within each
		// section are sorted.
		while	(eSections.hasMoreElements())	{
			key =	eSections.nextElement();
			out.println("[" +	key + "]");
			Hashtable<String, String> params =	m_Sections.get(key);
			TreeSet<String> paramSet = new TreeSet<>();
			paramSet.addAll(params.keySet());
			for (Iterator<String> paramIterator = paramSet.iterator(); paramIterator.hasNext();) {
				key =	paramIterator.next();
				paramValue = params.get(key);
				out.println(key +	" = "	+	paramValue);
			}
			out.println();
		}
	}
	
	public void printIni() {
		printToStream(System.out);
	}
	public void saveIni(File file) {
		try {
			File out =	file;
			FileOutputStream fos = new FileOutputStream(out);
			PrintStream ps = new PrintStream(fos, true);
			printToStream(ps);
			fos.close();
		} catch (Exception e) {
        }
	}
	
	public void saveIni() {
		saveIni(m_File);
	}

	/**
	 * Overwrites an existing key, or creates the section on first use. A null parameter or value
	 * throws, because Hashtable rejects nulls.
	 */
	public void setParameter(String	section, String parameter, String value) {
		if	(section	== null)	{
			m_Props.remove(parameter);
			m_Props.put(parameter,	value);
		}
		else if	(m_Sections.get(section)	!= null) {
			Hashtable<String, String> params =	m_Sections.get(section);
			params.remove(parameter);
			params.put(parameter,	value);
		}
		else {
			Hashtable<String, String> param	=	new Hashtable<>();
			param.put(parameter, value);
			m_Sections.put(section,	param);
		}
	}
	
	public int getIntegerParameter(String	section,	String key,	int defaultValue)	{
		// The default is passed as text, so a missing key parses back to defaultValue; a stored
		// non-numeric value is logged and also gives defaultValue.
		String parameter = getParameter(section, key, Integer.toString(defaultValue));
		try	{
			return (Integer.valueOf(parameter));
		} catch	(NumberFormatException e)	{
			RxLogWriter.LOG.info("RxIniReader::getIntegerParameter: failed to ");
			return defaultValue;
		}
	}
	
	/**
	 * A null section reads the top-level properties; an unknown section or key gives defaultValue.
	 */
	public String getParameter(String section, String key, String defaultValue) {
		
		if	(section	== null)	{
			if	(m_Props.get(key)	!= null)
			{
				return m_Props.get(key);
			}
		}
		else if	(m_Sections.get(section)	!= null)	{
			Hashtable<String, String> params =	m_Sections.get(section);
			if	(params.get(key)	!= null)	
				return params.get(key);
			}
		
		return defaultValue;
	}

	
	// null-safe variants for a possibly missing reader
	
	public static int getIntegerParameter(RxIniReader reader, String	section,	String key,	int defaultValue)	{
		if(reader == null)
			return defaultValue;
		return reader.getIntegerParameter(section, key, defaultValue);
	}
	
	public static String getParameter(RxIniReader reader,String section, String key, String defaultValue) {
		
		if(reader == null)
			return defaultValue;
		return reader.getParameter(section, key, defaultValue);
	}	
}
