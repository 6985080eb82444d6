/*
 * Reads and writes the 3D printer list as JSON strings kept in numbered global settings. Factory
 * printers use 30 slots starting at key 2300, and user-defined printers use 70 slots starting at
 * 2330; an empty slot ends each list. get3DPrinters first rebuilds the factory list if the stored
 * version is missing or not current. It then reads both ranges, puts user printers first and
 * renames duplicates. The add and delete methods read that merged list, change it, and write the
 * whole list back through saveAllPrinters.
 */
package ralradex.tools;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Vector;

import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;

/**
 * Class to manipulate settings concerning 3D printers.
 * <br>
 * Global setting keys: factory printers from 2300, user defined printers from 2330,
 * printer list version at 2400.
 */
public class Printer3DSettings {
	/**
	 * Data Transfer Object used to store printer settings as JSON.
	 * <br><br>
	 * name: made unique when the printer list is read.<br>
	 * thickness, gapToTeeth, gapToSleeve: printer specific dimensions.<br>
	 * isFactory: identifies if this printer is a factory setting or a user created settings.
	 * If not set, the printer is a user defined printer.
	 */
	public static class Printer3D {
		/**
		 * Names can change on read: a duplicate gets a suffix such as " (2)", and the renamed
		 * value is stored on the next save.
		 */
		public String name = ""; // must be unique
		public double thickness = 2.0;
		public double gapToTeeth = 0.0;
		public double gapToSleeve = 0.0;
		/**
		 * The JSON value is not used: reading forces it from the slot range, and saveAllPrinters
		 * uses it to choose the range to write.
		 */
		public boolean isFactory = true; // identifies if this printer is a factory setting or a user created settings
	}
		
	
	/**
	 * Returns a list of all 3D printers, user defined printers first.<br>
	 * The factory list is refreshed if no printers are stored or the stored list version is outdated.<br>
	 * Returns <code>null</code> if reading the settings fails.
	 * @param proxy The proxy used when storing the refreshed factory list
	 * @return List of 3D printers defined here
	 */
	public static Printer3D[] get3DPrinters(IBaseProxy proxy) {
		try {
			// Only the first slot of each range is read, because reading stops at the first empty
			// slot anyway.
			String firstFactory = RxSettings.getGS(2300, "");
			String firstUserdef = RxSettings.getGS(2330, "");
			
			// check, if we have no 3dprinter settings in the settings DB:
			if ((firstFactory == null || firstFactory.length() <= 0) && 
					(firstUserdef == null || firstUserdef.length() <= 0)) { 
				// do this at the first time:
				refreshFactoryPrinterList(proxy);								
			} else {
				// Refresh the factory list if the stored list version is not the current one:
				String activeVersion = RxSettings.getGS(2400, "bigbang");
				// This literal must match the version string that refreshFactoryPrinterList writes
				// at key 2400; otherwise every call would rewrite the factory list.
				if (activeVersion.equalsIgnoreCase("28.3.2018")==false) {
					refreshFactoryPrinterList(proxy);
				}
			}			
			
			// The slot counts keep the ranges apart: 2330 + 70 ends at 2399, just below the
			// version key 2400, and 2300 + 30 ends at 2329.
			final int maxUserdefs = 70; 
			final int maxFactories = 30;
			String u, f;
			int userdefs = 0;
			int factories = 0;
			Printer3D[] printersUserdef = new Printer3D[maxUserdefs];
			Printer3D[] printersFactory = new Printer3D[maxFactories];
			Gson gson = new Gson();
			for (int i = 0; i < maxUserdefs; i++) {
				// Fetch userdef from DB:
				u = RxSettings.getGS(2330 + i, "");
				// Stops at the first empty slot, so entries stored after a gap are never read.
				if (u == null || u.length() <= 0) {
					break;
				} else {
					// Malformed JSON throws from Gson; the Throwable handler below then makes the
					// whole call return null.
					Printer3D p = gson.fromJson(u, Printer3D.class);
					p.isFactory = false;
					printersUserdef[i] = p;
					userdefs++;
				}
			}
			for (int i = 0; i < maxFactories; i++) {
				// First, fetch factory from DB:
				f = RxSettings.getGS(2300 + i, "");
				if (f == null || f.length() <= 0) {
					break;
				} else {
					Printer3D p = gson.fromJson(f, Printer3D.class);
					p.isFactory = true;
					printersFactory[i] = p;
					factories++;
				}
			}

			// Join to a single array, not allowing duplicates based on name:
			Vector<String>names = new Vector<String>();
			Printer3D[] printers = new Printer3D[userdefs+factories];
			
			for (int i = 0; i < userdefs; i++) {
				// User printers are named first, so they keep their names. A factory "A" that
				// clashes with a user "A" becomes "A (2)", or "A (3)" if "A (2)" is taken too.
				while (names.indexOf(printersUserdef[i].name) >= 0) {
					makePrinterNameUnique(printersUserdef[i]);
				}
				names.add(printersUserdef[i].name);
				printers[i] = printersUserdef[i];
			}
			for (int i = 0; i < factories; i++) {
				while (names.indexOf(printersFactory[i].name) >= 0) {
					makePrinterNameUnique(printersFactory[i]);
				}
				names.add(printersFactory[i].name);
				printers[userdefs+i] = printersFactory[i];
			}
			return printers;
		} catch (Throwable ex) {
			RxLogWriter.LOG.error(ex);
			return null;
		}
	}
	
	//=====================================================================
	//	makePrinterNameUnique
	//=====================================================================
	private static void makePrinterNameUnique(Printer3D p) {
		String n = p.name;
		boolean hadPostfix = false;
		//Change name to: xxx (2), or xxx (3), or if already (3) or more, make it (4) etc..
		//First, look if xxx ends to a number with parentheses...
		int postfixPos = n.length();
		// Counting starts at 2, so the first duplicate of "Foo" becomes "Foo (2)".
		int postfixNum = 2;
		if (n.endsWith(")")) {
			//find the opening parentheses with number...
			for (int pos = n.length()-2; pos >= 0; pos--) {
				// Only the last opening parenthesis is tried, because the loop breaks after the
				// first '(' it finds scanning backwards.
				if (n.charAt(pos) == '(') {
					//We have range 'pos' to n.length()-1:
					String numCandi = n.substring(pos+1, n.length()-1);
					try {
						// "Foo (3)" parses 3 and cuts at the '(', keeping the space before it,
						// which gives "Foo (4)". "Foo (x)" fails to parse, so the full name gets "
						// (2)" appended, giving "Foo (x) (2)".
						int num = Integer.parseInt(numCandi);						
						postfixPos = pos;
						postfixNum = num+1;
						hadPostfix = true;
					} catch (Exception ex) {
					}
					break;
				}
			}
		}
		// No space is added when a number was replaced, so "Foo(3)" becomes "Foo(4)".
		p.name = n.substring(0, postfixPos) + (hadPostfix ? "" : " ") + "("+postfixNum+")";
		//NOTE: If the new name is also taken, the caller calls this again.
	}
	//=====================================================================
	//	addNewUserdefPrinter
	//=====================================================================
	/**
	 * Tries to add a printer into the user defined printer list.<br>
	 * Note, that if there is already maxUserdefs in the list, we cannot implicitly remove an 
	 * earlier one to make room, but return false instead.
	 * <br><br>
	 * NOTE: If the printer name was not unique on the list before, it is changed
	 * to become unique when the list is read again!
	 * 
	 * @param printer
	 * @return
	 */
	public static boolean addNewUserdefPrinter(Printer3D printer, IBaseProxy proxy) {
		final int maxUserdefs = 70;

		// Marking it user-defined makes saveAllPrinters store it in the user range.
		printer.isFactory = false;
		Printer3D[] printers = get3DPrinters(proxy);
		// got the list. Count user defined:
		int sofar = 0;
		// Counts only user printers; factory entries do not count against the 70-slot limit.
		for (int i=0; i < printers.length; i++) {
			if (! printers[i].isFactory) {
				sofar++;
			}
		}
		if (sofar >= maxUserdefs) {
			return false; // cannot add; too many!
		} else {
			Printer3D[] newList = new Printer3D[printers.length+1];
			// Putting the new printer first keeps its name if it clashes, since get3DPrinters
			// renames later entries only.
			newList[0] = printer;
			for (int i=0; i < printers.length; i++) {
				newList[i+1] = printers[i];
			}
			// Rewrites both ranges, factory printers included, so names changed during the read
			// are stored.
			return saveAllPrinters(newList, proxy);
		}

	}
	
	//=====================================================================
	//	TESTCODE_resetPrintersToCleanList
	//=====================================================================
	/**
	 * Deletes all stored printers, and reverts to "initial state" the 
	 * given user.
	 * @param proxy
	 */
	public static void TESTCODE_resetPrintersToCleanList(IBaseProxy proxy, int userId) {
		// We force a clean start by setting the initial magic:
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
				2105, "0", userId, proxy);
		// Setting key 2400 to a value other than the current version, and emptying the first slots
		// below, makes the next get3DPrinters rebuild the factory list. The user list then reads
		// as empty.
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
				2400, "bigbang", -1, proxy);		
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
				2300, "", -1, proxy);
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
				2330, "", -1, proxy);
	}
	//=====================================================================
	//	refreshFactoryPrinterList
	//=====================================================================
	private static void refreshFactoryPrinterList(IBaseProxy proxy) {
		// The built-in list is four JSON entries parsed straight into an array. Their names and
		// dimensions are changed here only.
		Gson gson = new Gson();


		// Create a fresh list of factory printers:				
		Printer3D[] fprinters = gson.fromJson(		
			"[{\"name\":\"Taltalor Creo\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.13,\"gapToSleeve\":0.07}" +
			", {\"name\":\"Formlabs Form 2\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.07,\"gapToSleeve\":0.0}" + 
			", {\"name\":\"Stratasys OBJET EDEN260VS\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.02,\"gapToSleeve\":-0.1}" +
			", {\"name\":\"SprintRay\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.13,\"gapToSleeve\":0.07}]"
			,Printer3D[].class);
				
		// Store the factory list and mark its version:
		save3DPrinterList(fprinters, 2300, 30, proxy);
		// Written after the printers, so the version is recorded only once the list has been
		// saved.
		RxSettings.insertOrUpdateSettingToGlobalSettings(
				2400, "28.3.2018", proxy);		
	}
	
	//=====================================================================
	//	save3DPrinterList
	//=====================================================================
	private static void save3DPrinterList(
			Printer3D[] printers, int keyBase, int maxCount, IBaseProxy proxy) {
		// Entries past maxCount are not written, which silently drops them.
		int top = Math.min(printers.length, maxCount);
		Gson gson = new Gson();
		for (int i = 0; i < top; i++) {
			String json = gson.toJson(printers[i]);
			RxSettings.insertOrUpdateSettingToGlobalSettings(
				keyBase+i, json, proxy);
		}
		// Four printers at base 2300 fill 2300 to 2303 and blank 2304. Older entries at 2305 and
		// above are left in place but are never read, because reading stops at the first empty
		// slot. A full range gets no blank, since reading stops at maxCount.
		if (top < maxCount) {
			// Ensure there is no more in the list: Put definite end anyway:
			RxSettings.insertOrUpdateSettingToGlobalSettings(
					keyBase+top, "", proxy);
		}
	}
	//=====================================================================
	//	deletePrinterNamed
	//=====================================================================
	/**
	 * Deletes the printer having this name. Note that only userdefined printers
	 * can in practice be deleted.
	 * @param n
	 * @param proxy
	 */
	public static void deletePrinterNamed(String n,IBaseProxy proxy) {
		Printer3D[] all = get3DPrinters(proxy);
		Printer3D[] newlist = new Printer3D[all.length];
		int j = 0;
		for (int i = 0; i < all.length; i++) {
			// Matching ignores case and removes every entry with that name. The remaining list is
			// then saved in the same order.
			if (! all[i].name.equalsIgnoreCase(n)) {
				newlist[j++] = all[i];
			}
		}
		//Save it!
		saveAllPrinters(Arrays.copyOf(newlist, j), proxy);		
		
	}
	//=====================================================================
	//	saveAllPrinters
	//=====================================================================
	/**
	 * Stores these printers to the settings.
	 * Returns true, if all could be saved. False, if too much userdefined printers
	 * to save all.
	 * @param printers
	 * @param proxy
	 */
	public static boolean saveAllPrinters(Printer3D[] printers, IBaseProxy proxy) {
		int userdefs = 0;
		int factories = 0;
		final int maxUserdefs = 70;
		final int maxFactories = 30;
		// First pass counts each kind so that the split arrays can be sized exactly; the second
		// pass fills them, keeping the given order within each kind.
		for (int i = 0; i < printers.length; i++) {
			if (printers[i].isFactory) {
				factories++;
			} else {
				userdefs++;
			}
		}
		Printer3D[] printersUserdef = new Printer3D[userdefs];
		Printer3D[] printersFactory = new Printer3D[factories];
		int ud = 0;
		int fa = 0;
		for (int i = 0; i < printers.length; i++) {
			if (printers[i].isFactory) {
				printersFactory[fa] = printers[i];
				fa++;
			} else {
				printersUserdef[ud] = printers[i];
				ud++;
			}
		}

		// Both ranges are written even when the limits are exceeded. With 72 user printers, the
		// first 70 are saved, the last 2 are lost, and false is returned.
		save3DPrinterList(printersFactory, 2300, maxFactories, proxy);
		save3DPrinterList(printersUserdef, 2330, maxUserdefs, proxy);
		return (userdefs <= maxUserdefs && factories <= maxFactories);
	}

}
