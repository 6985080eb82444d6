/*
 * The drag-and-drop handler of the surgery segment tree as the segment operations see it: moving
 * tree elements (segments, models, landmarks) to another segment, removing elements from their
 * parent and models from the 3D views, and the list of elements a move takes out of the tree.
 */
package sellemex.surgery;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

public interface ITreeTransferHandler {

	/** Moves the element under the target segment. */
	public void moveObjectToTargetSegment(ISegmentTreeElem target, ISegmentTreeElem obj);

	/**
	 * Removes the model of the surface overlay from the views.
	 * @param refreshListeners true to refresh the views
	 * @return the model that showed it (and listened to its segment), or null
	 */
	public ISegmentChangeListener removeCSurfaceOverlayFromRendering(CSurfaceOverlay cso, boolean refreshListeners);

	/** @return the segment the element was removed from, or null */
	public CBoneSegment removeNodeFromCurrentParent(ISegmentTreeElem obj);

	/** Sets the elements the next move takes out of the tree. */
	public void setNodesToRemoveFromOutside(ISegmentTreeElem[] nodes);

	public void clearNodesToRemove();
}
