/*
 * Base of the results documents PmiiApi returns. removeExtraCharactersFromEnd cuts a results text
 * after the closing tag of its root, since native buffers can carry NUL bytes or other leftovers
 * after it.
 */
package com.taltalor.pmiiwrapper.xml.results;

public abstract class Results {

    /** Null gives "", text without any tag is returned trimmed. */
    protected static String removeExtraCharactersFromEnd(String resultsXml) {
        if (resultsXml == null) {
            return "";
        }
        int end = resultsXml.lastIndexOf('>');
        String text = end >= 0 ? resultsXml.substring(0, end + 1) : resultsXml;
        return text.replace("\0", "").trim();
    }
}
