/*
 * Told by an UndoManager before and after it undoes or redoes a step, so that modes that would
 * conflict with the change can be left first.
 */
package belsatec.ui;

public interface IUndoManagerListener {
	void onUndoStarted();

	void onUndoFinished();

	void onRedoStarted();

	void onRedoFinished();
}
