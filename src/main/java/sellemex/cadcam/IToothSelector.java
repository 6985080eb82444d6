/*
 * The view of a dental chart that teeth (and their shade areas) belong to: teeth tell it which
 * tooth or tooth area was selected and ask it to repaint the chart.
 */
package sellemex.cadcam;

public interface IToothSelector {

	/**
	 * @param tooth the tooth selected (or deselected) on the chart
	 * @param option true to also allow a bridge through it (order form) or to keep the area
	 *        selection (characterization)
	 */
	public void setSelectedTooth(Tooth tooth, boolean option);

	/** @param areaNumber number of the area of the tooth that was selected */
	public void setSelectedToothArea(int areaNumber);

	public void repaintToothArea();
}
