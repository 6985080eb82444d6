/*
 * The user's toolbar layout: for each toolbar group (main and sub toolbar ID) which button
 * panels are shown, and whether the group title and button texts are shown. The items are kept
 * as one text in user-specific global settings rows 3500-3503; toolbar permissions of the user's
 * groups are turned into items by createSettingItemFromBits.
 */
package belsatec.tools;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.CUser;

public class ToolBarSettings
{
	/** First of the global settings rows holding the layout text of a user. */
	private static final int SETTING_KEY_BASE = 3500;
	private static final int SETTING_ROWS = 4;
	private static final String ITEM_SEPARATOR = "|";

	/** Layout of one toolbar group. */
	public static class SettingItem
	{
		private final int m_MainID;
		private final int m_SubID;
		private int[] m_ButtonIds;
		/** Positions of the hidden button panels. */
		private BitSet m_Hidden = new BitSet();
		private boolean m_ShowGroupTitle = true;
		private boolean m_ShowButtonText = true;
		/** Stored text of the item, decoded on first use; null for items made here. */
		private final String m_Encoded;
		private boolean m_Decoded;

		/** A new item with all panels shown; buttonIds are the IDs of the group's buttons in order. */
		public SettingItem(int mainID, int subID, int[] buttonIds)
		{
			m_MainID = mainID;
			m_SubID = subID;
			m_ButtonIds = buttonIds;
			m_Encoded = null;
			m_Decoded = true;
		}

		private SettingItem(int mainID, int subID, String encoded)
		{
			m_MainID = mainID;
			m_SubID = subID;
			m_Encoded = encoded;
			m_Decoded = false;
		}

		public int getMainID()
		{
			return m_MainID;
		}

		/** @return the sub toolbar ID; negative for all sub toolbars of the main toolbar */
		public int getSubID()
		{
			return m_SubID;
		}

		public int[] getButtonIds()
		{
			return m_ButtonIds;
		}

		public void setDecoded(boolean decoded)
		{
			m_Decoded = decoded;
		}

		/** Reads the stored text into the item (again, if setDecoded(false) was called). */
		public void decode()
		{
			m_Decoded = true;
			if (m_Encoded == null)
				return;
			// main;sub;title;text;id,id,..;hidden,hidden,..
			String[] f = m_Encoded.split(";", -1);
			if (f.length < 6)
				return;
			m_ShowGroupTitle = "1".equals(f[2]);
			m_ShowButtonText = "1".equals(f[3]);
			m_ButtonIds = f[4].isEmpty() ? null : parseInts(f[4]);
			m_Hidden = new BitSet();
			if (!f[5].isEmpty())
				for (int idx : parseInts(f[5]))
					m_Hidden.set(idx);
		}

		private void ensureDecoded()
		{
			if (!m_Decoded)
				decode();
		}

		/** @return whether the button panel at the position is shown */
		public boolean isPanelVisibe(int idx)
		{
			ensureDecoded();
			return !m_Hidden.get(idx);
		}

		public void setPanelVisibe(int idx, boolean visible)
		{
			ensureDecoded();
			m_Hidden.set(idx, !visible);
		}

		public boolean isShowGroupTitle()
		{
			ensureDecoded();
			return m_ShowGroupTitle;
		}

		public void setShowGroupTitle(boolean show)
		{
			ensureDecoded();
			m_ShowGroupTitle = show;
		}

		public boolean isShowButtonText()
		{
			ensureDecoded();
			return m_ShowButtonText;
		}

		public void setShowButtonText(boolean show)
		{
			ensureDecoded();
			m_ShowButtonText = show;
		}

		String encode()
		{
			ensureDecoded();
			StringBuilder sb = new StringBuilder();
			sb.append(m_MainID).append(';').append(m_SubID).append(';');
			sb.append(m_ShowGroupTitle ? '1' : '0').append(';').append(m_ShowButtonText ? '1' : '0').append(';');
			if (m_ButtonIds != null)
				for (int i = 0; i < m_ButtonIds.length; i++)
					sb.append(i > 0 ? "," : "").append(m_ButtonIds[i]);
			sb.append(';');
			boolean first = true;
			for (int i = m_Hidden.nextSetBit(0); i >= 0; i = m_Hidden.nextSetBit(i + 1))
			{
				sb.append(first ? "" : ",").append(i);
				first = false;
			}
			return sb.toString();
		}

		static SettingItem parse(String encoded)
		{
			String[] f = encoded.split(";", 3);
			if (f.length < 3)
				return null;
			try
			{
				return new SettingItem(Integer.parseInt(f[0]), Integer.parseInt(f[1]), encoded);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}

		private static int[] parseInts(String csv)
		{
			String[] parts = csv.split(",");
			int[] r = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
				r[i] = Integer.parseInt(parts[i].trim());
			return r;
		}
	}

	private final IBaseProxy m_BaseProxy;
	private CUser m_User;
	private final List<SettingItem> m_Items = new ArrayList<SettingItem>();

	public ToolBarSettings(IBaseProxy baseProxy)
	{
		m_BaseProxy = baseProxy;
	}

	/**
	 * Makes the item of a toolbar permission: bits 25-31 hold the main ID, bits 18-24 the sub ID
	 * and the low 16 bits the button panels the permission hides.
	 */
	public static SettingItem createSettingItemFromBits(int bits)
	{
		int main = (bits >>> 25) & 0x7F;
		int sub = (bits >>> 18) & 0x7F;
		SettingItem si = new SettingItem(main, sub, (int[]) null);
		for (int i = 0; i < 16; i++)
			if ((bits & (1 << i)) != 0)
				si.setPanelVisibe(i, false);
		return si;
	}

	/** Switches to the user's stored layout; null clears it. */
	public synchronized void setUser(CUser user)
	{
		m_User = user;
		m_Items.clear();
		if (user == null)
			return;
		String text = RxSettings.getMultiRowGlobalSetting(getKeys(), user.getPersonID());
		if (text == null || text.isEmpty())
			return;
		for (String s : text.split("\\" + ITEM_SEPARATOR))
		{
			SettingItem si = s.isEmpty() ? null : SettingItem.parse(s);
			if (si != null)
				m_Items.add(si);
			else if (!s.isEmpty())
				RxLogWriter.LOG.debug("ToolBarSettings: skipping bad item " + s);
		}
	}

	/**
	 * @param mainID main toolbar, negative for all
	 * @param subID sub toolbar, negative for all
	 * @return the matching items (the stored objects)
	 */
	public synchronized LinkedList<SettingItem> getSettingItems(int mainID, int subID)
	{
		LinkedList<SettingItem> result = new LinkedList<SettingItem>();
		for (SettingItem si : m_Items)
			if ((mainID < 0 || si.getMainID() == mainID) && (subID < 0 || si.getSubID() == subID))
				result.add(si);
		return result;
	}

	public synchronized LinkedList<SettingItem> getAllSettingItems()
	{
		return new LinkedList<SettingItem>(m_Items);
	}

	/** Adds the item, replacing the one of the same toolbar group. */
	public synchronized void putSettingItem(SettingItem item)
	{
		m_Items.removeIf(si -> si.getMainID() == item.getMainID() && si.getSubID() == item.getSubID());
		m_Items.add(item);
	}

	/**
	 * Stores all items for the current user on the server.
	 * @throws Exception if there is no user or the server refuses
	 */
	public synchronized void saveSettings() throws Exception
	{
		if (m_User == null)
			throw new IllegalStateException("No user for toolbar settings");
		StringBuilder sb = new StringBuilder();
		for (SettingItem si : m_Items)
			sb.append(sb.length() > 0 ? ITEM_SEPARATOR : "").append(si.encode());
		RxSettings.upsertMultiRowGlobalSetting(m_BaseProxy, getKeys(), sb.toString(), m_User.getPersonID(),
				m_User.getPersonID());
	}

	private static LinkedHashSet<Integer> getKeys()
	{
		LinkedHashSet<Integer> keys = new LinkedHashSet<Integer>();
		for (int k = SETTING_KEY_BASE; k < SETTING_KEY_BASE + SETTING_ROWS; k++)
			keys.add(k);
		return keys;
	}
}
