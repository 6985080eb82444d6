/*
 * Listener of image captures of the X-ray module: told the progress of a capture, its completion
 * with the captured images, and asked whether the capture should be canceled.
 */
package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CImage;

public interface IImageCaptureListener {

	/**
	 * Progress states of a capture; the numeric value is what is sent to remote viewers.
	 */
	public enum CaptureProgress {
		WAITING_FOR_READY(1),
		CAPTURE_CANCELED(2),
		CAPTURE_COMPLETED(3),
		ERROR_ENCOUNTERED(4);

		private final int m_NumValue;

		CaptureProgress(int numValue) {
			m_NumValue = numValue;
		}

		public int getNumValue() {
			return m_NumValue;
		}
	}

	public void captureProgress(CaptureProgress progress);

	public void captureProgress(CaptureProgress progress, String msg);

	public void captureCompleted(LinkedList<CImage> imagesCaptured);

	/** @return true if the capture should be canceled */
	public boolean hasCancelBeenRequested();
}
