/*
 * Holds the character ranges and track numbers for reading a user name and password from swipe
 * card input, read once from global settings in the constructor. The extract methods first skip to
 * the track's start offset taken from the caller's row position array, then cut the configured
 * range, returning an empty string when either step falls outside the input. The too-short checks
 * compare a length against the same range.
 */
package vallanix.tools;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

/**
 * Checks and extracts values for swipe card fields based on global settings
 */
public class SwipeCardSettings {

    /** Start position of user name.*/
    private int m_UIDBeg;
    /** End position of user name.*/
    private int m_UIDEnd;
    /** Track number for user name.*/
    private int m_TrackNo;
    
    /** Start position of password.*/
    private int m_PassBeg;
    /** End position of password.*/
    private int m_PassEnd;
    /** Track number for password.*/
    private int m_PassTrackNo;

	public SwipeCardSettings() {
		setValuesFromGlobalSettings();
	}

    /**
     * Returns if given password is too short when compared
     * to defined password length.
     * @param password Password
     * @return True if password is too short
     */
    public boolean isPasswordTooShort(String password) {
        // Range length is end minus begin; with the defaults 1 and 9 the end becomes 10, so
        // anything under 9 characters is too short.
        return (password == null ||
        		password.length() < (m_PassEnd - m_PassBeg));
    }

    /**
     * Returns if given user name is too short when compared
     * to defined user name length.
     * @param userName User Name
     * @return True if user name is too short
     */
    public boolean isUserNameTooShort(String userName) {
        return (userName == null ||
        		userName.length() < (m_UIDEnd - m_UIDBeg));
    }

    /**
     * Extracts the user name from user name track.
     * @param inputStr Parsed string in track format
     * @param rowPos Row positions
     * @return User name
     */
    public String extractUserName(String inputStr, int[] rowPos) {
		try {
			// rowPos is indexed by track number and gives where that track starts in inputStr; an
			// index outside the array is caught here too, as it is an IndexOutOfBoundsException.
			inputStr = inputStr.substring(rowPos[m_TrackNo]);
			// Begin and end are relative to the start of the track, with end exclusive.
			inputStr = inputStr.substring(m_UIDBeg, m_UIDEnd);
		} catch(IndexOutOfBoundsException e) {
			RxLogWriter.LOG.debug("Username too short.");
			inputStr = "";
		}
		return inputStr;
    }

	/**
     * Extracts the password from password track.
	 * @param inputStr Parsed string in track format
	 * @param rowPos Row positions
	 * @return Password
	 */
    public String extractPassword(String inputStr, int[] rowPos) {
    	try {
			inputStr = inputStr.substring(rowPos[m_PassTrackNo]);
			inputStr = inputStr.substring(m_PassBeg, m_PassEnd);
		} catch(IndexOutOfBoundsException e) {
			RxLogWriter.LOG.debug("Password too short.");
			inputStr = "";
		}
    	return inputStr;
    }
    
    /**
     * Sets class values based on global settings.
     */
    private void setValuesFromGlobalSettings() {
        m_UIDBeg = RxSettings.getGN(4, 1);
        m_UIDEnd = RxSettings.getGN(5, 9);
        // The setting's end position is inclusive, so it is raised by one for the exclusive end
        // that substring expects.
        m_UIDEnd++;
        
        // Incorrect values given?
        if ((m_UIDBeg >= m_UIDEnd) || (m_UIDBeg < 0) || (m_UIDEnd < 0)) {
            // The fallback values are assigned directly without the increment, so they give eight
            // characters starting at index 1.
            m_UIDBeg = 1;
            m_UIDEnd = 9;
        }
        
        m_TrackNo = RxSettings.getGN(6, 0);

        m_PassBeg = RxSettings.getGN(8, 1);
        m_PassEnd = RxSettings.getGN(9, 9);
        m_PassEnd++;
        
        // Incorrect values given?
        if ((m_PassBeg >= m_PassEnd) || (m_PassBeg < 0) || (m_PassEnd < 0)) {
            m_PassBeg = 1;
            m_PassEnd = 9;
        }
        
        m_PassTrackNo = RxSettings.getGN(10, 0);
    }
}
