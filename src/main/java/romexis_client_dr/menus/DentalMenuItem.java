/*
 * One item of a dental record menu, given as "Name:[flag][flag]...": the name shown and the
 * flags of the attributes it asks for ("t" teeth). It also says what input it asks for and
 * with which prompt.
 */
package romexis_client_dr.menus;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import romexis_client_dr.enums.NumericInputType;

public class DentalMenuItem {

	private static final Pattern FLAG = Pattern.compile("\\[([^\\]]*)\\]");

	private final int m_MenuID;
	private final String m_Name;
	private final List<String> m_Flags = new LinkedList<String>();
	private final boolean m_Enabled;
	private final boolean m_Hidden;
	private String m_InputPrompt = "";

	/** Input asked for when the item is chosen. */
	public NumericInputType m_InputType = NumericInputType.NONE;

	/**
	 * @param menuId id of the menu the item belongs to
	 * @param definition "Name:[flag]..." text of the item
	 */
	public DentalMenuItem(int menuId, String definition, boolean enabled, boolean hidden) {
		m_MenuID = menuId;
		int colon = definition.indexOf(':');
		m_Name = colon >= 0 ? definition.substring(0, colon) : definition;
		Matcher m = FLAG.matcher(colon >= 0 ? definition.substring(colon + 1) : "");
		while (m.find())
			m_Flags.add(m.group(1));
		m_Enabled = enabled;
		m_Hidden = hidden;
	}

	public int getMenuID() {
		return m_MenuID;
	}

	public String getName() {
		return m_Name;
	}

	public boolean hasFlag(String flag) {
		return m_Flags.contains(flag);
	}

	public boolean isEnabled() {
		return m_Enabled;
	}

	public boolean isHidden() {
		return m_Hidden;
	}

	public void setInputPrompt(String prompt) {
		m_InputPrompt = prompt;
	}

	public String getInputPrompt() {
		return m_InputPrompt;
	}
}
