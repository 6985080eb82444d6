/*
 * The view options of a panoramic/cross-section view: the common options of the view, the
 * options of single sub positions (panels) that differ from them, and whether the panoramic
 * autofocus is on.
 */
package torrotor.ui;

import java.util.HashMap;

public class SliceViewOptionsGroup {

	private SliceViewOptions m_Common = new SliceViewOptions();
	private final HashMap<Integer, SliceViewOptions> m_SubOptions = new HashMap<Integer, SliceViewOptions>();
	private boolean m_PanoramicAutofocus = false;

	/** @return the common options of the view */
	public SliceViewOptions getSliceViewOptions() {
		return m_Common;
	}

	/** @return the options of the sub position, or null when it has none of its own */
	public SliceViewOptions getSubSliceViewOptions(int position) {
		return m_SubOptions.get(position);
	}

	public void setSubSliceViewOptions(int position, SliceViewOptions options) {
		m_SubOptions.put(position, options);
	}

	/** @return the attributes of the sub position that differ from the common options */
	public HashMap<Integer, Double> getAttribsDifferentFromCommon(int position) {
		return m_Common.getAttribsDifferentFromThis(m_SubOptions.get(position));
	}

	public boolean getPanoramicAutofocus() {
		return m_PanoramicAutofocus;
	}

	public void setPanoramicAutofocus(boolean on) {
		m_PanoramicAutofocus = on;
	}
}
