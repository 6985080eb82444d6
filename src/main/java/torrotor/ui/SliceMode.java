/*
 * How the image of a panoramic/cross-section slice is made: a flat slice, or one following the
 * autofocus surface (stored by its ordinal in the view options).
 */
package torrotor.ui;

public enum SliceMode {
	SLICE_NORMAL, SLICE_AUTOFOCUS;

	/** @return the mode with that ordinal, SLICE_NORMAL for an unknown one */
	public static SliceMode fromIndex(int index) {
		SliceMode[] modes = values();
		return (index >= 0 && index < modes.length) ? modes[index] : SLICE_NORMAL;
	}
}
