/*
 * A dental menu item as chosen by the user, with what was entered for it: the text, the attached
 * file and the attribute values (by flag).
 */
package romexis_client_dr.ui;

import java.io.File;
import java.util.LinkedHashMap;

import romexis_client_dr.menus.DentalMenuItem;

public class MenuViewItem {

	private final MenuViewItem m_Parent;
	private final DentalMenuItem m_Item;
	private String m_InputText;
	private final LinkedHashMap<String, String> m_AttributeValues = new LinkedHashMap<String, String>();

	/** File chosen for an item of file input, or null. */
	public File m_Attach;

	/**
	 * @param parent the item above this one, or null
	 * @param text text entered at first
	 */
	public MenuViewItem(MenuViewItem parent, String text, DentalMenuItem item) {
		m_Parent = parent;
		m_InputText = text;
		m_Item = item;
	}

	public MenuViewItem getParent() {
		return m_Parent;
	}

	public DentalMenuItem getItem() {
		return m_Item;
	}

	public String getInputText() {
		return m_InputText;
	}

	public void setInputText(String text) {
		m_InputText = text;
	}

	/**
	 * @return the entered attribute values by flag, in entry order
	 */
	public LinkedHashMap<String, String> getAttributeValues() {
		return m_AttributeValues;
	}
}
