/*
 * Stores up to 25 reslicer presets as JSON in global settings and reads them back. Each preset is
 * serialized with Gson and written across four consecutive setting keys starting at 3200, and a
 * list shorter than the maximum is ended by an END entry at the next free key. Reading walks the
 * key blocks in order until an empty value or the END marker, skips entries that fail to parse,
 * and renames duplicate names. Adding and deleting both read the full list, change it in memory
 * and rewrite it through saveAllPresets.
 */
package ralradex.tools;

import com.google.gson.Gson;

import java.awt.Point;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Vector;

import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;

public class ReslicerPresetSettings {

	/**
	 * Plain data object for Gson; since it has a no-argument constructor, fields absent from the
	 * stored JSON keep these initial values: 2 for the doubles, an empty name, null corner lists
	 * and false flags.
	 */
	public static class ReslicerPreset {
		public String name = "";
		/** threshold */
		public double th = 2;
		/** density */
		public double di = 2;
		/** width */
		public double wi = 2;
		/** cornerpoints list as Points */
		public LinkedList<Point> cP;

		/** threshold */
		public double tX = 2;
		/** density */
		public double dX = 2;
		/** width */
		public double wX = 2;
		/** cornerpoints list as Points */
		public LinkedList<Point> cX;

		/** threshold */
		public double tY = 2;
		/** density */
		public double dY = 2;
		/** width */
		public double wY = 2;
		/** cornerpoints list as Points */
		public LinkedList<Point> cY;

		/** threshold */
		public double tZ = 2;
		/** density */
		public double dZ = 2;
		/** width */
		public double wZ = 2;
		/** cornerpoints list as Points */
		public LinkedList<Point> cZ;

		/** mm or in */
		public boolean mm; // if false then is inch
		/** symmetry: false no, true yes */
		public boolean so; // if false then is not symmetry
		/** allowshift */
		public boolean sr; // if false then is not allow shift
		/** relative plane size */
		public boolean is; // if false then is not relative but absolutes
		/** alllayersvisible == wholescanvisible */
		public boolean co; // is all layers visible on result
		/** isometric xyz 1:1:1 */
		public boolean iX; // if true draw on result an isometric x
		/** isometric y same as iX but for y axis */
		public boolean iY; // if true draw on result an isometric y
		/** isometric z same as iX but for z axis */
		public boolean iZ; // if true draw on result an isometric z
	}

	/**
	 * Each preset's JSON spans this many consecutive setting keys: preset i uses keys 3200 + 4i
	 * through 3203 + 4i.
	 */
	static final int SETTING_KEYS_PER_PRESET = 4;
	/**
	 * Written at the key after the last saved preset, so reading stops there and ignores older
	 * entries stored beyond it.
	 */
	static final String END_MARKER = "END";

	/**
	 * All presets configured.
	 * 
	 * @param proxy
	 * @return null if error
	 */
	public static ReslicerPreset[] getReslicerPresets(IBaseProxy proxy) {
		try {
			// 25 slots, the same limit the save path uses.
			final int maxUserdefs = getMaxUserdefs();

			int userdefs = 0;
			ReslicerPreset[] presetsUserdef = new ReslicerPreset[maxUserdefs];

			Gson gson = new Gson();

			// i advances by 4, so each block reads keys 3200+i to 3203+i; the third block, for
			// example, reads 3208 to 3211.
			for (int i = 0; i < maxUserdefs * SETTING_KEYS_PER_PRESET; i += SETTING_KEYS_PER_PRESET) {
				LinkedHashSet<Integer> skeys = new LinkedHashSet<Integer>();
				for (int k = 3200 + i; k < 3200 + i + SETTING_KEYS_PER_PRESET; k++)
					skeys.add(k);
				// The LinkedHashSet keeps the four keys in ascending insertion order.
				String u = RxSettings.getMultiRowGlobalSetting(skeys, 0);

				if (u == null || u.length() <= 0) // nothing left
					break;
				if (u.startsWith(END_MARKER)) {
					break;
				} else {
					try {

						// A malformed entry is logged and skipped without taking a slot, so later
						// valid presets move up one place.
						ReslicerPreset p = gson.fromJson(u, ReslicerPreset.class);
						presetsUserdef[userdefs] = p;
						userdefs++;

					} catch (Exception e) {
						RxLogWriter.LOG.error("Error parsing preset json", e);
					}
				}
			}

			// Having no presets yields null rather than an empty array, as does any error caught
			// below.
			if (userdefs == 0) {
				return null;
			}

			Vector<String> names = new Vector<String>();

			ReslicerPreset[] presets = new ReslicerPreset[userdefs];
			for (int i = 0; i < userdefs; i++) {
				// Renames until the name no longer matches any earlier one: names A, A, A (2)
				// become A, A (2), A (3). The new names live only in memory until the list is
				// saved again.
				while (names.indexOf(presetsUserdef[i].name) >= 0) {
					makePresetNameUnique(presetsUserdef[i]);
				}

				names.add(presetsUserdef[i].name);
				presets[i] = presetsUserdef[i];
			}

			return presets;

		} catch (Throwable ex) {
			RxLogWriter.LOG.error(ex);
			return null;
		}
	}

	/**
	 * Max saved presets we'll store. total_max_settings / SETTING_KEYS_PER_PRESET (i.e. 4 atm))
	 * 
	 * @return
	 */
	private static int getMaxUserdefs() {
		// 100 setting keys divided by 4 keys per preset gives 25.
		int maxUserdefs = 100;
		// this many settings per preset
		maxUserdefs = maxUserdefs / SETTING_KEYS_PER_PRESET;
		return maxUserdefs;
	}

	/**
	 * Changes the name of the preset by appending or increasing a number postfix.
	 * 
	 * @param p
	 */
	private static void makePresetNameUnique(ReslicerPreset p) {
		String n = p.name;
		// append (2)) or (3)) n - if n already has a number then increase the
		// number instead

		boolean hadPostfix = false;
		// The defaults describe the plain case: append a space and (2) at the end of the name.
		int postfixPos = n.length();
		int postfixNum = 2;
		if (n.endsWith(")")) {
			// Scans back from just before the closing parenthesis to the nearest '(' and stops
			// there whether or not the text between parses as a number.
			for (int pos = n.length() - 2; pos >= 0; --pos) {
				if (n.charAt(pos) == '(') { // probably found our postfix
					String numCandi = n.substring(pos + 1, n.length() - 1); // remove parenthesis
					try {
						int num = Integer.parseInt(numCandi);
						postfixPos = pos;
						postfixNum = num + 1;
						hadPostfix = true;
					} catch (Exception e) {
					}
					break;
				}
			}
		}
		// Worked cases: Foo becomes Foo (2); Foo (2) is cut at the '(' keeping its space and
		// becomes Foo (3); Foo (x) fails to parse and becomes Foo (x) (2).
		p.name = n.substring(0, postfixPos) + (hadPostfix ? "" : " ") + "(" + postfixNum + ")";
	}

	/**
	 * 
	 * @param preset
	 * @param proxy
	 * @param updatedBy
	 * @return true if preset was added, false reached limit
	 */
	public static boolean addNewUserdefPreset(ReslicerPreset preset, IBaseProxy proxy, int updatedBy) {
		final int maxUserdefs = getMaxUserdefs();

		// A null result, from no presets or from a read error, counts as zero existing presets.
		ReslicerPreset[] presets = getReslicerPresets(proxy);
		int sofar = presets != null ? presets.length : 0;
		// At 25 presets the stored list is left unchanged and false is returned.
		if (sofar >= maxUserdefs)
			return false;
		ReslicerPreset[] newList = new ReslicerPreset[sofar + 1];
		newList[0] = preset; // add new one vs top
		for (int i = 0; i < sofar; ++i) {
			newList[1 + i] = presets[i];
		}
		// Rewrites the whole list, so every existing preset moves down one key block.
		return saveAllPresets(newList, proxy, updatedBy);
	}

	/**
	 * 
	 * @param n
	 * @param proxy
	 * @param updatedBy
	 */
	public static void deletePresetNamed(String n, IBaseProxy proxy, int updatedBy) {
		ReslicerPreset[] all = getReslicerPresets(proxy);
		// filter out the preset named n
		int newlen = all.length - 1;
		ReslicerPreset[] newlist = new ReslicerPreset[newlen];
		int j = 0;
		// Names are compared ignoring case.
		for (int i = 0; i < all.length; ++i)
			if (!all[i].name.equalsIgnoreCase(n))
				newlist[j++] = all[i];

		saveAllPresets(newlist, proxy, updatedBy);
	}

	/**
	 * Save giving presets overwriting all existing
	 * 
	 * @return true if newPresets saved fully
	 ****************************************************************/
	public static boolean saveAllPresets(ReslicerPreset[] newPresets, IBaseProxy proxy, int updatedBy) {
		final int maxUserdefs = getMaxUserdefs();

		// Entries beyond 25 are not written, and the return value then reports false.
		savePresetList(newPresets, 3200, maxUserdefs, proxy, updatedBy);
		return newPresets.length <= maxUserdefs;
	}

	/****************************************************************
	 * save the given preset list, overwriting all existing
	 ***************************************************************/
	private static void savePresetList(ReslicerPreset[] presetList, int keyBase, int maxCount,
			IBaseProxy proxy, int updatedBy) {
		// top caps the write at maxCount; preset i goes to the four keys starting at keyBase + 4i.
		int top = Math.min(presetList.length, maxCount);
		Gson gson = new Gson();

		// A failed upsert is logged and the loop continues, so one failed preset does not stop the
		// rest.
		for (int i = 0; i < top; ++i) {
			String json = gson.toJson(presetList[i]);
			LinkedHashSet<Integer> skeys = new LinkedHashSet<Integer>();
			for (int k = keyBase + i * SETTING_KEYS_PER_PRESET; k < keyBase + i * SETTING_KEYS_PER_PRESET
					+ SETTING_KEYS_PER_PRESET; k++)
				skeys.add(k);

			try {
				RxSettings.upsertMultiRowGlobalSetting(proxy, skeys, json, updatedBy, 0);
			} catch (Exception e) {
				RxLogWriter.LOG.error("Error inserting preset", e);
			}
		}

		// With three presets the marker goes to key keyBase + 12, i.e. 3212 for base 3200; a full
		// list gets no marker because reading stops at the slot limit anyway.
		if (top < maxCount) { // add end marker so next reading ends reading before it
			RxSettings.insertOrUpdateSettingToGlobalSettings(keyBase + top * SETTING_KEYS_PER_PRESET, END_MARKER,
					proxy);
		}
	}
}
