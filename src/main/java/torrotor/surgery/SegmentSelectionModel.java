/*
 * Gives the slice views of the surgery module the segments of the segment tree: the root
 * segment, whose leaves are drawn on the slices.
 */
package torrotor.surgery;

import sellemex.types.CBoneSegment;

public class SegmentSelectionModel {

	private final SegmentTree m_Tree;

	public SegmentSelectionModel(SegmentTree tree) {
		m_Tree = tree;
	}

	/** The root segment of the tree, or null without one. */
	public CBoneSegment getRoot() {
		Object root = m_Tree.getModel() != null ? m_Tree.getModel().getRoot() : null;
		return root instanceof CBoneSegment ? (CBoneSegment) root : null;
	}
}
