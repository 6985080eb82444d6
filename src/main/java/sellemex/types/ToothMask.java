/*
 * Teeth shown in an image, kept as bits of an int: bit i stands for the permanent tooth with
 * universal number i + 1 (1 = upper right third molar ... 16 = upper left third molar,
 * 17 = lower left third molar ... 32 = lower right third molar). A second int (the child mask)
 * holds 32 more positions for the veterinary layout. Labels are given in one of the numbering
 * systems of setting 100: 0 FDI (e.g. 18, 36; primary teeth 55, 71), 1 universal/ADA (1..32;
 * primary teeth A..T), 2 Palmer (e.g. UR8, LL6; primary teeth URE).
 */
package sellemex.types;

public class ToothMask {

	public static final int SYSTEM_FDI = 0;
	public static final int SYSTEM_UNIVERSAL = 1;
	public static final int SYSTEM_PALMER = 2;

	private final int m_Mask;
	private final int m_MaskExt;

	public ToothMask(int mask) {
		this(mask, 0);
	}

	public ToothMask(int mask, int maskExt) {
		m_Mask = mask;
		m_MaskExt = maskExt;
	}

	/** @return FDI quadrant (1 to 4) and tooth (1 to 8) of the permanent tooth at the index */
	private static int[] fdi(int index) {
		if (index < 8)
			return new int[] { 1, 8 - index };
		if (index < 16)
			return new int[] { 2, index - 7 };
		if (index < 24)
			return new int[] { 3, 24 - index };
		return new int[] { 4, index - 23 };
	}

	/**
	 * @param index tooth index 0 to 31
	 * @param primary true for the primary tooth at that place
	 * @return FDI label, e.g. "36", or "" for a place without primary tooth
	 */
	public static String toothLabelFDI(int index, boolean primary) {
		if (index < 0 || index > 31)
			return "";
		int[] qt = fdi(index);
		if (!primary)
			return "" + qt[0] + qt[1];
		return qt[1] <= 5 ? "" + (qt[0] + 4) + qt[1] : "";
	}

	/** @return the index of the FDI label, or -1 */
	public static int toothIndexFDI(String label, boolean primary) {
		if (label == null)
			return -1;
		for (int i = 0; i < 32; i++)
			if (toothLabelFDI(i, primary).equals(label.trim()))
				return i;
		return -1;
	}

	/** primary tooth letter A..T for the index, or "" */
	private static String universalPrimary(int index) {
		if (index >= 3 && index <= 12)
			return String.valueOf((char) ('A' + index - 3));
		if (index >= 19 && index <= 28)
			return String.valueOf((char) ('K' + index - 19));
		return "";
	}

	/**
	 * @param toothNumber universal number 1 to 32
	 * @param primary true for the primary tooth at that place
	 * @param system numbering system
	 */
	public static String getToothLabel(int toothNumber, boolean primary, int system) {
		int index = toothNumber - 1;
		if (index < 0 || index > 31)
			return "";
		switch (system) {
		case SYSTEM_UNIVERSAL:
			return primary ? universalPrimary(index) : String.valueOf(toothNumber);
		case SYSTEM_PALMER:
			int[] qt = fdi(index);
			if (primary && qt[1] > 5)
				return "";
			String side = (qt[0] == 1 ? "UR" : qt[0] == 2 ? "UL" : qt[0] == 3 ? "LL" : "LR");
			return side + (primary ? String.valueOf((char) ('A' + qt[1] - 1)) : String.valueOf(qt[1]));
		default:
			return toothLabelFDI(index, primary);
		}
	}

	public static String getToothLabel(int toothNumber, int system) {
		return getToothLabel(toothNumber, false, system);
	}

	/**
	 * Converts a permanent tooth label between FDI and universal numbering.
	 * @param label the label
	 * @param fromSystem 0 when the label is FDI (gives universal), 1 when it is universal (gives FDI)
	 * @return the converted label, or the label itself when it is not a tooth of that system
	 */
	public static String convertPermanentToothLabel(String label, int fromSystem) {
		if (label == null)
			return null;
		if (fromSystem == SYSTEM_UNIVERSAL) {
			try {
				int n = Integer.parseInt(label.trim());
				return n >= 1 && n <= 32 ? toothLabelFDI(n - 1, false) : label;
			} catch (NumberFormatException e) {
				return label;
			}
		}
		int index = toothIndexFDI(label, false);
		return index >= 0 ? String.valueOf(index + 1) : label;
	}

	/** @return true when the label (in the system) names an upper tooth */
	public static boolean isUpperTeeth(String label, int system) {
		if (label == null)
			return false;
		String l = label.trim();
		if (system == SYSTEM_UNIVERSAL) {
			try {
				int n = Integer.parseInt(l);
				return n >= 1 && n <= 16;
			} catch (NumberFormatException e) {
				return !l.isEmpty() && l.charAt(0) >= 'A' && l.charAt(0) <= 'J';
			}
		}
		if (system == SYSTEM_PALMER)
			return l.startsWith("U");
		return !l.isEmpty() && "1256".indexOf(l.charAt(0)) >= 0;
	}

	public static int makeToothMask(boolean[] selection) {
		int mask = 0;
		for (int i = 0; i < Math.min(32, selection.length); i++)
			if (selection[i])
				mask |= 1 << i;
		return mask;
	}

	/** @return the mask of the one tooth at the index */
	public static int makeToothMask(int index) {
		return index >= 0 && index < 32 ? 1 << index : 0;
	}

	/** @return index of the first tooth in the mask, or -1 for an empty mask */
	public static int indexFromToothMask(int mask) {
		return mask == 0 ? -1 : Integer.numberOfTrailingZeros(mask);
	}

	public static boolean[] selectionFromToothMask(int mask) {
		boolean[] sel = new boolean[32];
		selectionFromToothMask(mask, sel);
		return sel;
	}

	/** Fills the first 32 places of sel from the mask. */
	public static void selectionFromToothMask(int mask, boolean[] sel) {
		for (int i = 0; i < Math.min(32, sel.length); i++)
			sel[i] = (mask & (1 << i)) != 0;
	}

	/** @return 64 places: the mask, then the child mask */
	public static boolean[] selectionFromToothMaskExt(int mask, int maskExt) {
		boolean[] sel = new boolean[64];
		for (int i = 0; i < 32; i++) {
			sel[i] = (mask & (1 << i)) != 0;
			sel[i + 32] = (maskExt & (1 << i)) != 0;
		}
		return sel;
	}

	/**
	 * @param system numbering system
	 * @return the labels of the teeth, upper right to lower right, e.g. "16, 15, 46"
	 */
	public String makeQuadString(int system) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			boolean set = i < 32 ? (m_Mask & (1 << i)) != 0 : (m_MaskExt & (1 << (i - 32))) != 0;
			if (!set)
				continue;
			String l = getToothLabel(i % 32 + 1, i >= 32, system);
			if (l.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(l);
		}
		return sb.toString();
	}
}
