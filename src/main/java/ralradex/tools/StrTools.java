/*
 * Static, stateless helpers for strings. They split argument strings and key/value lists, turn
 * wildcard patterns into regular expressions, pad, trim and change case, wrap text in small HTML
 * snippets, strip bracket and angle tags, shorten names, compare values while tolerating nulls,
 * and produce hex or MD5 text. Apart from a few thin wrappers, the methods are independent. The
 * null-aware comparisons share the LESS and GREATER results, so nulls always sort before values.
 */
package ralradex.tools;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Contains some string tools. Add as requested.
 */
public class StrTools 
{

/**
   * constructor: is private since this is a collection of static methods
   */
  private StrTools()
  {
  }

  /**
   * Parses string arguments from a single string
   *
   * @param strArg The string containing the arguments to be parsed
   * @return String[] String array containing the parameters
   */
  public static String[] parseArgArrayFromString(String strArg) {
      LinkedList<String> argList = new LinkedList<String>();

      // Splitting on one space means consecutive spaces produce empty tokens, and these are kept
      // as arguments; a null strArg throws NullPointerException here.
      String[] args = strArg.split(" ");
      boolean isOpen = false;
      String openArg = null;
      for (String arg : args) {
          int hipsuCount = 0;
          for (int i = 0; i < arg.length(); i++) {
              char c = arg.charAt(i);
              if (c == '\"') {
                  hipsuCount++;
              }
          }

          // A token with an odd number of double quotes opens a quoted argument, and later tokens
          // are joined with single spaces until another odd-count token closes it; the quote
          // characters are kept. Example: a "b c" d gives a, "b c", d.
          boolean notEqual = (hipsuCount % 2) == 1;

          if (isOpen) {
              openArg = openArg + " " + arg;
              if (notEqual) {
                  argList.add(openArg);
                  openArg = null;
                  isOpen = false;
              }
          }
          else {
              if (notEqual) {
                  openArg = arg;
                  isOpen = true;
              }
              else {
                  argList.add(arg);
              }
          }
      }

      // An argument still open when the tokens run out was never added to argList, so it is absent
      // from the result.
      String[] argArray = new String[argList.size()];
      int i = 0;
      for (String arg : argList) {
          argArray[i] = arg;
          i++;
      }
      return argArray;
  }

  
  /**
   * Parse key-value pairs from given string array. Both are separated by a separator character. 
   * If separator character cannot be found, the complete parameter is copied to the key.
   * The value will be null in the latter case.
 * @param args  -Input string array to get the parameters from.
 * @param separatorChar -Character that separates the key from the value.
 * @return Complete parsed parameters  in a lookup table or null, if the invocation parameters are not valid.
 */
public static HashMap<String, String> parseKeyValuePairs(final String[] args, final String separatorChar) {
      
      if (args == null || separatorChar == null) {
          return null;
      }
      
      HashMap<String, String> table = new HashMap<>();
      
      for (final String arg : args) {
          if (arg == null) {
              continue;
          }

          //get the index of the separator in the parameter
          final int index = arg.indexOf(separatorChar);
          // Only the first separator splits: "a=b=c" with "=" gives key "a" and value "b=c". Split
          // keys and values are trimmed, an argument without a separator is stored untrimmed with
          // a null value, and a repeated key keeps its last value.
          if (index < 0) {
              // no value (put null as the value)
              table.put(arg, null);
          }
          else {
              final String key = arg.substring(0, index).trim();
              final String value = arg.substring(index+1).trim();
              
              table.put(key, value);
          }
      }
      return table;
  }

  /**
   * Returns a pattern that can be used by Match.match
   * for fast evaluation, e.g.:  "%00_000%"
   * will be converted to:       ".*00.000.*"
   */
  public static String makeRegExp( final String thePattern )
  {
      final int plen = thePattern.length();
      String    buffer = "";

      for( int ch = 0 ; ch < plen ; ch++ )
      {
          switch( thePattern.charAt( ch ) )
          {
              // Wildcards map to regex: % and * become .*, and _ and ? become any single
              // character. Dots and parentheses are escaped, and every other character passes
              // through unescaped.
              case '%' : buffer += ".*"; break;
              case '*' : buffer += ".*"; break;
              case '_' : buffer += "."; break;
              case '?' : buffer += "."; break;
              case '.' : buffer += "\\."; break;
              case '(' : buffer += "\\("; break;
              case ')' : buffer += "\\)"; break;
              default  : 
                         // The ^ anchor is added only when the very first character is an ordinary
                         // one, so "ab%" becomes "^ab.*" while "%ab" gets no anchor; the end is
                         // never anchored.
                         if ( ch == 0 ) buffer += '^';
                         buffer += thePattern.charAt( ch );
          }
      }
      return ( buffer );
  }
 

  /**
   * Casts a string to int. If the value is not
   * valid, the default parameter will be returned.
   */  
  public static int parseInt( String str, final int def ) 
  {
     int ret = 0;
     if (str != null ) {
         try
         {
             // Null and unparsable text both yield def, and surrounding spaces count as
             // unparsable, so " 5" returns def.
             ret = Integer.parseInt(str);
         } 
         catch(NumberFormatException ne)
         {   ret = def;
         }
     }
     else ret = def;
     
     return ( ret );
  }
  
  

  /**
   * The param nMinLen is the minimal string length,
   * the method adds leading fill chars until it reaches the minimum 
   * (and adds nothing if it has already that string len). Example:
   *
   *   method call: StrTools.addLeadingChars("7b",'0',8);
   *   result:      0000007b
   */
  public static String addLeadingChars( final String str
                                      , final char   fil 
                                      , final int    nMinLen
                                      )
  {
      int    nInd = 0;
      final int nLen = str.length(); 
      final int nDiff = nMinLen - nLen;

      // Strings already at or beyond nMinLen come back as they are and are never cut. For "7b",
      // '0', 8, nDiff is 6, so six fill characters come before the two original ones.
      if ( nLen < nMinLen )
      {
          final char[] carr = new char[ nMinLen ];
          int    n;
          // 1. Leading fill characters
          for( n = 0 ; n < nDiff ; n++ )
          {
              carr[ nInd++ ] = fil;
          }
          // 2. Fill it with the string
          for( n = 0 ; n < nLen ; n++ )
          {
              carr[ nInd++ ] = str.charAt( n );
          }
          return( new String( carr ));
      }
      else
      {
          return( str );
      }
  }

  
  /**
	 * Pads the string with trailing fill characters up to the given length
	 * 
	 * @param str
	 *            - string to be modified
	 * @param fil
	 *            - fill character
	 * @param nMinLen
	 *            - minimal length of returned string
	 * @return String with required amount of required fill characters
	 */
  public static String addTrailingChars( final String str
                                      , final char   fil 
                                      , final int    nMinLen
                                      )
  {
      final int nLen = str.length(); 

      if ( nLen < nMinLen )
      {
          final char[] carr = new char[ nMinLen ];
          int    n;
          // Copy the string and fill the rest
          for( n = 0 ; n < nMinLen ; n++ )
          {
        	  // Positions below the original length copy str and the rest get fil, so "ab", '-', 5
        	  // gives "ab---"; a null str throws at the length call above.
        	  if(n < nLen) {
        		  carr[n] = str.charAt(n);
        	  }
        	  else {
        		  carr[n] = fil;
        	  }
          }
          return( new String( carr ));
      }
      else
      {
          return( str );
      }
  }
  /** Calls addLeadingChars with 0 as default fill character */
  public static String addLeadingZeros( final String str, final int nMinLen )
  {
      return( StrTools.addLeadingChars( str,'0', nMinLen ));
  }
  
  /**
   * A String within a HTML context changes to a smaller bold font
   * around the string.
   * @param str The string to be manipulated
   * @return The returned String is enclosed by HTML code and 
   * has set tags to a smaller font.
   */
  public static String getSmallString( String str )
  {
      return ( "<html><small><b>"+str+"</small></html>" );
  }
  
  /**
   * A String within a HTML context changes to a bold
   * around the string. 
   * @param str The string to be manipulated
   * @return The returned String is enclosed by HTML code and 
   * has set tags to a bold font.
   */
  public static String getBoldString( String str )
  {
      return ( "<html><body><b>"+str+"</b></html>" );
  }

  /**
   * Returns a two lined display string, e.g. as a button text
   * Both lines are centered and bold.
   * 
   * @param str1 the first string line   
   * @param str2 the second string line   
   */
  public static String getTwoLineString( String str1, String str2 )
  {
      return ( "<html><center><b>"+str1+"<br>"+str2+"</center></html>" );
  }
  

  /**
   * Returns substring between two separators.
   * @param strIn Input string  
   * @param startSep First separator string
   * @param endSep Second separator string
   * @return Substring found between the two separators. If either one is not found, null is returned.
   */
  public static String getSubStringBetweenSeps(final String strIn, final String startSep, final String endSep) {
      
      if (strIn == null || startSep == null || endSep == null) {
          return null;
      }
      
      // Both separators go to split and are therefore read as regular expressions. The text before
      // the first end match is split on the start separator, and its second piece is returned:
      // "x[ab]y" with "\\[" and "\\]" gives "ab". If endSep occurs only at the very end, split
      // drops the empty trailing piece and null is returned.
      final String[] splitEnd = strIn.split(endSep);
      if (splitEnd.length < 2) {
          //end separator not found
          return null;
      }
      
      final String[] splitStart = splitEnd[0].split(startSep);
      if (splitStart.length < 2) {
          //start separator not found
          return null;
      }
      
      return splitStart[1];
  }
  
  /**
   * A String within a HTML context changes normal text
   * look to a link look. This is underlined and has a blue
   * foreground.
   * @param str The string to be manipulated
   * @return The returned String is enclosed by HTML code and 
   * has set tags to a link print.
   */
  public static String getLinkString( String str )
  {
      return ( "<font color=blue style=\"text-decoration:underline\"><a>"+str+"</a></font></style>" );
  }
  
  /**
   * A String within a HTML context changes normal text look 
   * to a link. Contains a reference to some data.
   * 
   * The resulting link string may look like:
   * 
   * <p><pre>
   *   &lt;a href='#0'>Example&lt;/a>
   * </pre><p>
   *  
   * @param str The string to be manipulated
   * @param ref Reference data to identify the link.
   * @return The returned String is enclosed by an HTML link tag.
   */
  public static String getLinkString( String str, String ref )
  {
      return ( "<a href='"+ref+"'>"+str+"</a>" );
  }
    
  /**
   * Strips HTML and RTF tags from an RTF document
   *
   * @param  s          string to strip tags from
   * @return            result string
   */

  public static String stripTags(String s)
  {
    return stripTags(s, true);
  }






  /**
   * Strips HTML and RTF tags from an RTF document
   *
   * @param  s          string to strip tags from
   * @param stripHTML   strip HTML tags too
   * @return            result string
   */
  public static String stripTags(String s, boolean stripHTML)
  {
    if (s == null)
      return null;
    // Characters outside tags are copied one by one except '\n', which is dropped everywhere, so a
    // multi-line text comes back as a single line.
    String d = "";
    boolean addwhite = false;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) == '[')
      {
        // Skip tokens
        if ( (i > 0) && !Character.isWhitespace(s.charAt(i-1)))
          addwhite = true;
        else
          addwhite = false;
        // Square-bracket groups may nest: inner counts the depth, and the loop stops at the ] that
        // brings it back to zero. An unclosed [ swallows the rest of the input.
        int inner = 1;
        if ( (i >= 0) && ( (i+1) < s.length()))
          do
          {
            i++;
            if (i >= s.length())
              break;
            if (s.charAt(i) == '[')
              inner++;
            if (s.charAt(i) == ']')
              inner--;
          }
          while ( (i < s.length()) && ( (s.charAt(i) != ']') || (inner > 0)));
        // A single space replaces the tag only when the tag is joined to a non-whitespace
        // character on its left and on its right, and the right neighbour does not open another
        // tag; "a[b]c" gives "a c", while "a[b] c" gives "a" plus " c" with no extra space.
        if (addwhite && (i < s.length() - 1)
            && !Character.isWhitespace(s.charAt(i+1)) && (s.charAt(i+1) != '[')
            && (s.charAt(i+1) != '<'))
          d = d + " ";
      }
      else
        if (stripHTML && (s.charAt(i) == '<'))
      {
        // Replace HTML tag by one ascii space
        if ( (i > 0) && !Character.isWhitespace(s.charAt(i-1)))
          addwhite = true;
        else
          addwhite = false;
        // For HTML, everything from < up to and including the next > is skipped, with the same
        // spacing rule as bracket groups.
        do
        {
          i++;
        }
        while ( (i < s.length()) && (s.charAt(i) != '>'));
        if (addwhite && (i < s.length() - 1)
            && !Character.isWhitespace(s.charAt(i+1)) && (s.charAt(i+1) != '[')
            && (s.charAt(i+1) != '<'))
          d = d + " ";
      }
      else
        if (s.charAt(i) != '\n')
          d = d + s.charAt(i);
        return d;
    }

  /** remove all leading white spaces from the that String */
  public static String ltrimS(String source) 
  {
    return source.replaceAll("^\\s+", ""); 
  }

/** remove all following white spaces behind the that String */
  public static String rtrimS(String source) 
  {
      return source.replaceAll("\\s+$", ""); 
  }

  
/** eliminate duplicate white spaces inside the String */
  public static String itrimS(String source) 
  {
      // The \b on both sides means runs of two or more whitespace characters are collapsed only
      // between word characters: "a  b" becomes "a b", but "a,  b" keeps both spaces because the
      // comma is not a word character.
      return source.replaceAll("\\b\\s{2,}\\b", " "); 
  }

/** perform all elimination actions on the source String */
  public static String trimS(String source) 
  {
      return itrimS(ltrimS(rtrimS(source)));
  }

/** perform all elimination actions on the source String, excluding interior ones */
public static String lrtrimS(String source) 
{
    return ltrimS(rtrimS(source));
}


  /**
   * Changes the cases of a string.
   * @param str the input string.
   * @param format Input option on the case modification: 1 = first letter of each word upper case,
   * 2 = upper case, 3 = lower case; other values leave the string unchanged.
   * @return Resulting string.
   */
  public static String formatStringCase(final String str, final int format) {
      String resultStr = str;
      if (format == 2) {
          resultStr = str.toUpperCase();
      }
      else if (format == 3) {
          resultStr = str.toLowerCase();
      }
      else if (format == 1) {
          resultStr = str.toLowerCase();
          final char[] carr = resultStr.toCharArray();

          for (int i=0; i<carr.length; i++) {
              // Format 1 lower-cases everything first, then upper-cases the first character and
              // any character after a plain space; tabs or hyphens do not start a word, so
              // "ANNA-MARIA SMITH" becomes "Anna-maria Smith".
              if (i == 0 || (i > 0 && carr[i-1] == ' ')) {
                  carr[i] = Character.toUpperCase(carr[i]);
              }
          }
          
          resultStr = new String(carr);

      }
      return resultStr;
  
  }
  
  /**
   * These are the shared results of the null-aware comparisons below: a null orders before any
   * value, and two nulls compare as 0.
   */
  private static int GREATER = 1;
  private static int LESS    = -1;
  
  
  //-- Shorten and/or modify: start --
  /** shortening option that keeps the input string unmodified (assert legal input) */
  public static final int SHORTEN_NONE = 0;
  /** flag for removing the vowels out of the string */
  public static final int SHORTEN_VOWELS = 1;
  /** transforms each word of the input string to its first character */
  public static final int SHORTEN_INITIALS = 2;
  
  
  public static int safeCompareStrings( String left, String right, boolean useSameCasing )
  {
      // Lower-casing both sides when useSameCasing is set makes the comparison case-insensitive;
      // null sides pass through to safeCompare unchanged.
      if ( useSameCasing ) {
          if ( left  != null ) left  = left.toLowerCase();
          if ( right != null ) right = right.toLowerCase();
      }
      return safeCompare( left, right );
  }
  
  /**
   * Same as left.compareTo(right) but a null value will be
   * regarded as smaller.
   */
  public static int safeCompare(Comparable left, Comparable right)
  {
    if (left == null) 
    {
      if (right != null )
          return LESS;
      return 0;
    }

    if (right == null)  return GREATER;
    return left.compareTo(right);
  }


  public static int dateCompare(String dateFormat, String left, String right) {
      if (left == null) {
          if (right != null) {
              return LESS;
          }
          return 0;
      }
      if (right == null) return GREATER;
      
      // A new SimpleDateFormat is built for each call. If either string fails to parse with the
      // given pattern, the two are reported equal (0) instead of raising an error.
      try
      {
          DateFormat format = new SimpleDateFormat(dateFormat);
          
          Date date1 = format.parse(left);
          Date date2 = format.parse(right);
          if (date1.before(date2)) {
              return LESS;
          }
          else if(date1.after(date2)) {
              return GREATER;
          }
          else {
              return 0;
          }
          
      }
      catch (ParseException p) {
          return 0;
      }
  }

  
  public static int timeCompare(String timeFormat, String left, String right) {
      if (left == null) {
          if (right != null) {
              return LESS;
          }
          return 0;
      }
      
      if (right == null) return GREATER;
      
      // The logic is the same as dateCompare and only the pattern differs: with "HH:mm", "09:30"
      // parses earlier than "10:00" and gives LESS.
      try
      {
          DateFormat format = new SimpleDateFormat(timeFormat);
          
          Date date1 = format.parse(left);
          Date date2 = format.parse(right);
          if (date1.before(date2)) {
              return LESS;
          }
          else if(date1.after(date2)) {
              return GREATER;
          }
          else {
              return 0;
          }
          
      }
      catch (ParseException p) {
          return 0;
      }
  }

  /**
   * Same as left.compareTo(right) but a null value will be
   * regarded as smaller. Strings are compared case-insensitively.
   */
  public static int safeCompareCI(Comparable left, Comparable right)
  {
    if (left == null) 
    {
      if (right != null )
          return LESS;
      return 0;
    }

    if (right == null)  return GREATER;
    // Case folding applies only when both values are Strings; any other Comparable pair uses its
    // own compareTo.
    if (left instanceof String && right instanceof String)
    {
    	return ((String)left).toLowerCase().compareTo(((String)right).toLowerCase());
    }
    else
    {
      return left.compareTo(right);
    }
  }


  /**
   * First try to compare two values as integers.
   * If both can be parsed as integer, sort numerical order.
   * If only the left or only the right call is a number, sort it first.
   * If both are a string sort alphabetical.
   */    
  public static int safeCompareAsIntegers(String left, String right)
  {
    if (left == null) 
    {
      if (right != null )
          return LESS;
      return 0;
    }

    if (right == null)  return GREATER;
    
    // -1 marks text that is not an integer, and the checks below treat only values above zero as
    // numbers. As a result "0" and negative numbers compare as strings: "abc" versus "5" gives
    // GREATER, so the number sorts first.
    int nLeft = -1;
    try
    {
          nLeft = Integer.parseInt(left);
    }
    catch (NumberFormatException ne) {}

    int nRight = -1;
    try
    {
          nRight =  Integer.parseInt(right);
    }
    catch (NumberFormatException ne) {}
    
    if ((nLeft < 0) && (nRight > 0)) return GREATER;       // Number comes first
    if ((nLeft > 0) && (nRight < 0)) return LESS;          // Number comes first
    // The sign of the difference gives the order, and its size is not limited to -1..1: "10"
    // versus "9" returns 1, "3" versus "10" returns -7.
    if ((nLeft > 0) && (nRight > 0)) return (nLeft-nRight);// Sort as numbers
    return left.compareTo(right);                          // Sort as strings
  }

  
  /**
   * Calls Object.equals() if o1 != null.
   * If o1 == null regard 'equal' when o2 == null.
   */
  public static boolean safeEquals(Object o1, Object o2)
  {
    if (o1 == null) 
    {
      if (o2 == null) return true;
      return false;
    }
    return o1.equals(o2);
  }


  
  //  Shorten the given String; len is one of the SHORTEN_ options.
  public static String shorten(String s, int len)
  {
     // Each small word includes its trailing space, so a match needs the word followed by a space,
     // and the match is skipped together with that space.
     final String[] smallwords = 
     {
        "a ",
        "to ",
        "of ",
        "the "
     };
     int swl;
     boolean waswhitespace;
     String t;
     int i;
     int j;
     int k;

     if (s == null)
         return null;
     if (s.trim().length() == 0)
         return "";
     if (len == SHORTEN_NONE)
         return s;
     
     t = "";
     i = s.length();
     
     if (len == SHORTEN_VOWELS)
     {
         for (j = 0; j < i; j++)
         {
             if ( ! Character.isWhitespace(s.charAt(j)))
                 break;
         }
         
         // SHORTEN_VOWELS skips leading whitespace, drops small words, and removes vowels,
         // including y, except where one starts a word: "the quick brown" gives "qck brwn".
         waswhitespace = true;
         while (j < i)
         {
             // Small words are tested at every position, not only at word starts, so a word ending
             // in "a " loses that a and the following space: "data x" gives "dtx".
             for ( String sw : smallwords )
             {
                 swl = sw.length();
                 if ( i-j >= swl )
                 {
                     if ( s.substring(j, j+swl).compareToIgnoreCase( sw ) == 0 )
                     {
                         j += swl;
                         waswhitespace = true; // follow next word
                     }
                 }
             }
             if (j >= i)
                 break;
             k = s.charAt(j);
             // The vowel test runs only when the previous character was not whitespace, so a
             // word's first letter is always kept; a skipped small word also sets waswhitespace,
             // so the next word's first letter is kept.
             if ( ! waswhitespace )
                 switch (k)
                 {
                     case 'a':
                     case 'e':
                     case 'i':
                     case 'o':
                     case 'u':
                     case 'y':
                     case 'A':
                     case 'E':
                     case 'I':
                     case 'O':
                     case 'U':
                     case 'Y':
                         break;
                     default:
                         t = t + s.charAt(j); 
                         break;
                 }
             else
                 t = t + s.charAt(j); 
             if (Character.isWhitespace(s.charAt(j)))
                 waswhitespace = true;
             else
                 waswhitespace = false;
             j++;
         }
         return t;   
     }
     else
     { // SHORTEN_INITIALS and any other option
         // SHORTEN_INITIALS and any other value keep the first character of each
         // whitespace-separated word: "new patient file" gives "npf".
         for (j = 0; j < i; j++)
         {
             if ( ! Character.isWhitespace(s.charAt(j)))
                 break;
         }
         t += s.charAt(j);
         while (j < i)
         {
             while ((j < i) && (!Character.isWhitespace(s.charAt(j))))
                 j++;
             while ((j < i) && (Character.isWhitespace(s.charAt(j))))
                 j++;
             if (j < i)
                 t += s.charAt(j);
         }
         return t;   
     }
  }


	//--- static methods : start ---
        
        /**
         * Method converts a byte array to an upper case hex string, where each byte is
         * written as two hex digits followed by 'x'.
         */
	public static String toHexString (byte[] arr){
		StringBuffer buf = new StringBuffer(); 
		String hex = null;
		
		for (int i=0;i<arr.length;i++){
			// The & 0xFF turns the signed byte into 0..255 before formatting, so -1 becomes "FF";
			// with padding and the separator, bytes {10, -1} give "0AxFFx".
			hex = Integer.toHexString( (int)arr[i] & 0xFF ).toUpperCase();
			if (hex.length()<2) {
				buf.append("0"); 
			} 
			buf.append( hex );
			buf.append("x");
		}
				
		return buf.toString();
		
	}
        
        /*
         * Method converts bytes to hex string, using the absolute value of each byte
         * without padding
        */
        private static String convertBytesToHex(byte[] bytes){
            StringBuffer hex = new StringBuffer();
            for(int i=0;i<bytes.length;i++){
                // Each byte is widened to int and written as its absolute value in lower-case hex
                // without padding, so bytes {-1, 16, 5} give "1" + "10" + "5" = "1105".
                hex.append(Integer.toHexString(Math.abs(bytes[i])));
            }
            return hex.toString();
        }
        
        /**
        * Get MD5 hash for a string
        * @param String str: Input string
        * @return String: Hashed string
        */ 
        public static String getMD5HashForString(String str)
        {
           MessageDigest md;
           try {
               md = MessageDigest.getInstance("MD5");
               md.reset();
               // The text is encoded as UTF-8 before hashing; a null str or any other exception
               // yields an empty string instead of a hash.
               byte[] data=str.getBytes(Charset.forName("UTF8"));
               
               md.update(data);
               //Container for the hashed data
               byte[] resultByte=md.digest();
               return convertBytesToHex(resultByte);
           } catch (Exception ex) {
                return "";
           }
        }
        
        
        
        public static String[] parseStringToArray(String string, String separators) {
            
            if (string == null || string.length() == 0) {
                return null;
            }
            
            LinkedList<String> list = new LinkedList<>();
            // Every character of separators is a delimiter and empty tokens are skipped. Input
            // made only of separators yields no tokens and is returned whole as one element, so
            // "," with "," gives {","}.
            StringTokenizer st = new StringTokenizer(string,separators);
            while (st.hasMoreElements()) {
                list.add(st.nextToken());
            }
            
            if (list.isEmpty()) {
                String[] arr = {string};
                return arr;
            }
            
            String[] arr = new String[list.size()];
            int n = 0;
            for (String s : list) {
                arr[n++] = s;
            }
            
            return arr;
        }
        
        /**
         * Checks if a string ends with any string in a given array.
         * If the ending string is found, it will be stripped from the string and the stripped string 
         * will be returned.
         * If the ending string is not found, source string as is will be returned.
         * 
         * @param source source string
         * @param endParts An array containing strings which will be checked against the ending of the source string.
         * @return a stripped string or the original input string if a match is not found.
         */
        public static String stripFromEnd(String source, final String[] endParts) {
            if (source == null || endParts == null || endParts.length == 0) {
                return source;
            }
            
            // Only the first matching entry, in array order, is removed, and only once:
            // "file.tar.gz" with {".gz", ".tar.gz"} gives "file.tar".
            for (String endPart : endParts) {
                if (source.endsWith(endPart)) {
                    source = source.substring(0, source.length()-endPart.length());
                    break;
                }
            }
            
            return source;
        }
        
        /**
         * Keeps the first and last cut characters and replaces the middle with "...".
         * @param str the string to be modified
         * @param cut number of characters kept at each end
         * @return the modified string, an empty string if cut is not positive, or the original
         * string if it is null or shorter than 2 * cut
         */
        public static String hideMiddleString(final String str, final int cut)
          {
              String rv = "";
              if (cut <= 0 ) return ( "" );
              // A string of exactly 2*cut characters is still rewritten, so "abcd" with cut 2
              // gives "ab...cd", which is longer than the input.
              if ( str == null || str.length() < 2*cut  )
                {
                  return( str );
              }
                  
              rv =   str.substring(0,cut)+"..."+str.substring(str.length() - cut, str.length());
              return ( rv );
          }  
        
        /**
         * Create properly formatted key value pair (used in json file bodies)
         * @param: strKey value for a key
         * @param: strVal value for resulting key value pair
         * @return: formatted key value pair
         */
        public static String quoteKeyValuePair(String strKey, String strVal)
        {
           // Key and value are inserted as they are, without escaping, so ("id", "7") gives "id" :
           // "7" in quotes, and a quote inside either value ends up in the output unchanged.
           String str = "\""+ strKey + "\" : \"" + strVal + "\"";
           return str;
        }
        
        /**
         * This method removes all whitespace characters from input string
         * 
         * @param: str - string to be modified
         * @return: modified string
         */
       public static String removeAllWhitespaces(String str){
           // In Java, \s matches space, tab, newline, vertical tab, form feed and carriage return,
           // but not a non-breaking space; a null str throws here.
           String stringWithoutWhitespace = str.replaceAll("\\s", "");
           return stringWithoutWhitespace;
       }
}
