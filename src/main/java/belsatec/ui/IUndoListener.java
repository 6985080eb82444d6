/*
 * Told by an UndoController when it has undone, redone or reverted the operations of an image,
 * so that views and dialogs can refresh what they show of it.
 */
package belsatec.ui;

public interface IUndoListener {
	void undoDone();

	/** By default treated like an undo: the operation list changed either way. */
	default void redoDone() {
		undoDone();
	}

	void revertToOriginalDone();
}
