/*
 * Tree model of the surgery's bone segments for the segment tree view: the root segment with its
 * child segments and, as leaves, their annexes (models, implants, annotations, landmarks). It
 * removes elements from their parents and tells the view when the tree changed.
 */
package sellemex.surgery;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import sellemex.types.CBoneSegment;
import sellemex.types.ISegmentTreeElem;

public class SegmentTreeModel implements TreeModel {

	private final CBoneSegment m_Root;
	private final ArrayList<TreeModelListener> m_Listeners = new ArrayList<>();

	public SegmentTreeModel(CBoneSegment root) {
		m_Root = root;
	}

	@Override
	public Object getRoot() {
		return m_Root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((ISegmentTreeElem) parent).getChildren().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((ISegmentTreeElem) parent).getChildren().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((ISegmentTreeElem) node).isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// names are edited on the elements themselves
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null)
			return -1;
		return ((ISegmentTreeElem) parent).getChildren().indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		m_Listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		m_Listeners.remove(l);
	}

	/** Tells the view that the whole tree may have changed. */
	public void refreshTree() {
		TreeModelEvent e = new TreeModelEvent(this, new Object[] { m_Root });
		for (TreeModelListener l : new ArrayList<>(m_Listeners))
			l.treeStructureChanged(e);
	}

	/** @return all annexes of the given kind in the tree */
	public ArrayList<ISegmentTreeElem> getAllSegmentAnnexes(SegmentAnnex.Type type) {
		ArrayList<ISegmentTreeElem> found = new ArrayList<>();
		collect(m_Root, type, found);
		return found;
	}

	private static void collect(ISegmentTreeElem node, SegmentAnnex.Type type, ArrayList<ISegmentTreeElem> found) {
		for (ISegmentTreeElem child : node.getChildren()) {
			if (child instanceof SegmentAnnex) {
				if (((SegmentAnnex) child).getType() == type)
					found.add(child);
			} else {
				collect(child, type, found);
			}
		}
	}

	/**
	 * Removes the element (with the data behind it) from its parent segment and refreshes the view.
	 * @return the parent segment, or null if the element is not in the tree
	 */
	public CBoneSegment removeNodeFromParent(ISegmentTreeElem node) {
		ISegmentTreeElem parent = m_Root.findParentOfNodeRecursively(node);
		if (!(parent instanceof CBoneSegment))
			return null;
		((CBoneSegment) parent).removeChild(node);
		refreshTree();
		return (CBoneSegment) parent;
	}
}
