/*
 * Undoes, redoes and reverts the image operations of the image shown in an image control. The
 * work runs on a background thread (an image may need to be processed again from its original);
 * afterwards the control's view is rebuilt and the listeners are told on the event thread.
 */
package belsatec.ui;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;

public class UndoController {

	private final ImageControl m_ImageControl;
	private final CopyOnWriteArrayList<IUndoListener> m_Listeners = new CopyOnWriteArrayList<>();

	public UndoController(ImageControl imageControl) {
		m_ImageControl = imageControl;
	}

	public void addListener(IUndoListener listener) {
		if (listener != null && !m_Listeners.contains(listener))
			m_Listeners.add(listener);
	}

	public void removeListener(IUndoListener listener) {
		m_Listeners.remove(listener);
	}

	public void undo() {
		undo(1);
	}

	/** Undoes the last active operations, at most count of them. */
	public void undo(final int count) {
		run(cdi -> {
			for (int i = 0; i < count && cdi.undo(); i++)
				;
		}, 0);
	}

	public void redo() {
		redo(1);
	}

	/** Redoes the first undone operations, at most count of them. */
	public void redo(final int count) {
		run(cdi -> {
			for (int i = 0; i < count && cdi.redo(); i++)
				;
		}, 1);
	}

	/** Cancels all operations, back to the original image. */
	public void revertToOriginal() {
		run(CDecodedImage::revertoToOriginal, 2);
	}

	private interface Step {
		void apply(CDecodedImage cdi);
	}

	/** @param kind 0 undo, 1 redo, 2 revert: decides which listener method is called */
	private void run(final Step step, final int kind) {
		ImageView view = m_ImageControl.getImageView();
		final CDecodedImage cdi = view != null ? view.getViewImage() : null;
		if (cdi == null)
			return;
		Thread t = new Thread("UndoController") {
			@Override
			public void run() {
				try {
					step.apply(cdi);
				} catch (Throwable e) {
					RxLogWriter.LOG.error("UndoController", e);
				}
				SwingUtilities.invokeLater(() -> {
					m_ImageControl.refreshImage();
					for (IUndoListener l : m_Listeners) {
						if (kind == 0)
							l.undoDone();
						else if (kind == 1)
							l.redoDone();
						else
							l.revertToOriginalDone();
					}
				});
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
