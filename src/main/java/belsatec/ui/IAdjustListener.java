/*
 * Receives the outcome of an adjustment dialog (levels, contrast and brightness, overview): the
 * image operation to keep, a cancellation, or a request to redraw while the user experiments.
 */
package belsatec.ui;

import sellemex.types.CImageOp;

public interface IAdjustListener {
	/** The user accepted the adjustment described by the operation. */
	void adjustmentAccepted(CImageOp cimageOp);

	/** The user cancelled; the image is back as before. */
	void adjustmentRejected();

	/** The preview changed and the image frame should be redrawn. */
	void repaintFrame();
}
