/*
 * What the CBCT capture dialog asks the explorer when it runs an artefact removal on an open
 * volume: whether to reconstruct again, whether to correct to Hounsfield units, and the
 * controller of the views to update.
 */
package torrotor.capture;

import torrotor.panoramic.ActionController;

public interface IArtefactCtrl {

	/** @return true when the frames are to be reconstructed again (no volume open) */
	boolean reReconstruct();

	/** @return true when the reconstruction is to be corrected to Hounsfield units */
	boolean useHUCorrection();

	ActionController getController();

	/** Lets the views of the explorer show the new volume with its levels. */
	void lookupTableChanged();
}
