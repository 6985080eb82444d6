/*
 * Fitting of one surface model onto another: the two groups of picked areas, BEFORE on the fixed
 * model and AFTER on the model to be moved, whose points are paired by the fitting.
 */
package torrotor.surfacescan;

public class SurfaceFitting {

	/** Which model an area of a fitting group lies on (the ordinal is stored with the area). */
	public enum FITGroup {
		BEFORE, AFTER
	}

	private SurfaceFitting() {
	}
}
