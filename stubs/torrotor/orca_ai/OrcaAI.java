/*
 * Access to the second AI segmentation engine (teeth and jaw bones from the volume, mandibular
 * nerves from the CT). The engine is a separately installed native component that is not part of
 * this build, so orcaAIInstalled answers false and the 3D module offers the installation hint;
 * the other calls fail with IllegalStateException.
 */
package torrotor.orca_ai;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

public class OrcaAI {

	/** What a segmentation run looks for. */
	public enum Type {
		TEETH, BONES, NERVES
	}

	private static final String NOT_INSTALLED = "The AI segmentation engine is not installed";

	private OrcaAIImage m_Image;

	/** @return false: the engine is not installed with this build */
	public static boolean orcaAIInstalled() {
		return false;
	}

	public void setImage(OrcaAIImage image) {
		m_Image = image;
	}

	public void startAlgo3DTeeth() {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void startAlgo3DBones() {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void startAlgoCT() {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	/** @return progress in percent; never reached without the engine */
	public int getAlgo3DProgress() {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public int getAlgoCTProgress() {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void cancelAlgo3D() {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void cancelAlgoCT() {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void addToothSegmentations(ActionController controller) {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void addMaxillaSegmentation(ActionController controller) {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void addMandibleSegmentation(ActionController controller) {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	public void addMandibularNerves(ActionController controller, ImageController imageController) {
		throw new IllegalStateException(NOT_INSTALLED);
	}

	/** Lets go of the image handed to the engine. */
	public void release() {
		m_Image = null;
	}
}
