/*
 * Variant of ListBuilder whose right-hand list keeps no ordering, so every value moved into it is
 * put after the values already there.
 */
package vallanix.tools;

import java.util.Map;

/**
 * List builder for unordered sets of values.
 */
public class UnorderedListBuilder extends ListBuilder {

	private static final long serialVersionUID = 4250991985465069770L;

	/**
	 * Constructor, sets component visual properties
	 * @param left Array of possible values
	 * @param right Array of selected values
	 * @param help Help texts
	 * @param labelHelp Modal dialog window title
	 * @param labelLeft Left list label
	 * @param labelRight Right list label
	 * @param maxHeight Maximum height
	 */
	public UnorderedListBuilder(Object[] left, Object[] right, Map<String, String> help,
			String labelHelp, String labelLeft, String labelRight, int maxHeight) {
		super(left, right, help, labelHelp, labelLeft, labelRight, maxHeight);
	}
	
	// Values are always placed at the end of the right list
	@Override
	protected int findOldPosR(Object t) {
        // Returns the current length of the right-hand data, or 0 before it exists, so the
        // position found is always the end.
        if (m_DataR == null)
            return 0;
        return m_DataR.length;
    }
	
}
