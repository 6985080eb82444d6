/*
 * Tree of the implant library: manufacturers under a hidden root, product lines under them.
 * Product lines marked favorite (setFavorites) are shown in bold; ImplantTreeModel answers
 * whether a node is a favorite.
 */
package belsatec.implant;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DynamicTree extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Tree model that knows the favorite product lines (manufacturer -> product lines). */
	public static class ImplantTreeModel extends DefaultTreeModel {

		private static final long serialVersionUID = 1L;

		private Hashtable<String, Vector<String>> m_Favorites = new Hashtable<String, Vector<String>>();

		public ImplantTreeModel(DefaultMutableTreeNode root) {
			super(root);
		}

		void setFavorites(Hashtable<String, Vector<String>> favorites) {
			m_Favorites = favorites != null ? favorites : new Hashtable<String, Vector<String>>();
		}

		/**
		 * A product line is a favorite when it is in the favorites of its manufacturer; a
		 * manufacturer when all its product lines are.
		 */
		public boolean isFavorite(DefaultMutableTreeNode parent, DefaultMutableTreeNode node) {
			if (node == null || node == getRoot())
				return false;
			if (parent == null || parent == getRoot()) {
				Vector<String> fav = m_Favorites.get(node.toString());
				if (fav == null || node.getChildCount() == 0)
					return false;
				for (Enumeration<?> e = node.children(); e.hasMoreElements();)
					if (!fav.contains(e.nextElement().toString()))
						return false;
				return true;
			}
			Vector<String> fav = m_Favorites.get(parent.toString());
			return fav != null && fav.contains(node.toString());
		}
	}

	public DefaultMutableTreeNode rootNode;
	public ImplantTreeModel treeModel;
	public JTree tree;

	public DynamicTree() {
		super(new GridLayout(1, 0));
		rootNode = new DefaultMutableTreeNode("Root");
		treeModel = new ImplantTreeModel(rootNode);
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				boolean fav = treeModel.isFavorite((DefaultMutableTreeNode) node.getParent(), node);
				setFont(getFont().deriveFont(fav ? Font.BOLD : Font.PLAIN));
				return this;
			}
		});
		add(tree);
	}

	/** Removes all nodes except the root. */
	public void clear() {
		rootNode.removeAllChildren();
		treeModel.reload();
	}

	public void setFavorites(Hashtable<String, Vector<String>> favorites) {
		treeModel.setFavorites(favorites);
		tree.repaint();
	}

	/** Adds a child of the root (a manufacturer). */
	public DefaultMutableTreeNode addObject(Object child) {
		return addObject(rootNode, child);
	}

	/** Adds a child of the parent node and makes it visible. */
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child) {
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
		if (parent == null)
			parent = rootNode;
		treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
		if (parent == rootNode)
			tree.expandPath(new TreePath(rootNode.getPath()));
		return childNode;
	}

	/**
	 * @param prodLn product line, or null for the manufacturer node
	 * @return the node, or null if not in the tree
	 */
	public DefaultMutableTreeNode locateNode(String manufacturer, String prodLn) {
		for (Enumeration<?> e = rootNode.children(); e.hasMoreElements();) {
			DefaultMutableTreeNode manu = (DefaultMutableTreeNode) e.nextElement();
			if (!manu.toString().equals(manufacturer))
				continue;
			if (prodLn == null)
				return manu;
			for (Enumeration<?> p = manu.children(); p.hasMoreElements();) {
				DefaultMutableTreeNode pl = (DefaultMutableTreeNode) p.nextElement();
				if (pl.toString().equals(prodLn))
					return pl;
			}
		}
		return null;
	}

	/** Selects the node (if any) and scrolls it into view. */
	public void setNodeSelected(DefaultMutableTreeNode node) {
		if (node == null)
			return;
		TreePath path = new TreePath(node.getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	/** Collapses all manufacturer nodes. */
	public void collapseAll() {
		for (int row = tree.getRowCount() - 1; row >= 0; row--)
			tree.collapseRow(row);
		if (tree.isRootVisible())
			tree.expandRow(0);
	}
}
