/*
 * The patient panel of the patient module (JavaFX): patient selection, the loading of a patient's
 * image previews, and the check whether the panel may be closed.
 */
package belsatec.imodule;

import javafx.scene.layout.Pane;

import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;

public interface IPatientPanelFx {

	/** @return false while the panel is busy (e.g. loading images) and must not be closed. */
	boolean canClose();

	/**
	 * Makes the patient the active one.
	 * @param imageInfo image to open after selection, or null
	 * @param changeModule whether to switch to the imaging module afterwards
	 * @param andThen run after the selection is done, or null
	 */
	void selectPatient(CPatient patient, ImageInfo imageInfo, boolean changeModule, Runnable andThen);

	/**
	 * Starts loading the previews of the patient's images into parent.
	 * @return the thread that does the loading
	 */
	Thread startImageLoading(Pane parent, CPatient patient);
}
