/*
 * A node of the tree of bone segments in the surgery planning: a segment (CBoneSegment) or an
 * extra node hung below one (a landmark, implant or screw annex). Inner nodes have children; the
 * leaves are what the views list and move.
 */
package sellemex.types;

import java.util.ArrayList;

public interface ISegmentTreeElem {

	public boolean isLeaf();

	public ArrayList<ISegmentTreeElem> getChildren();

	/** Adds the leaves below this node (or the node itself when it is a leaf) to the list. */
	public void getLeafsRecursive(ArrayList<ISegmentTreeElem> leafs);

	/** @return the node whose child the given node is, searched below this node, or null */
	public ISegmentTreeElem findParentOfNodeRecursively(ISegmentTreeElem node);
}
