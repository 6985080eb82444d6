/*
 * One allowed position of a guide sleeve for an implant: the offset of the sleeve from the
 * implant and the height of the drill key that goes with it.
 */
package sellemex.tools;

public class ValidSleeveStep {

	private final double m_Offset;
	private final double m_DrillKeyHeight;

	/**
	 * @param offset offset of the sleeve from the implant in millimeters
	 * @param drillKeyHeight height of the drill key in millimeters
	 */
	public ValidSleeveStep(double offset, double drillKeyHeight) {
		m_Offset = offset;
		m_DrillKeyHeight = drillKeyHeight;
	}

	public double getOffset() {
		return m_Offset;
	}

	public double getDrillKeyHeight() {
		return m_DrillKeyHeight;
	}
}
