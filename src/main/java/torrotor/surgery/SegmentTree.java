/*
 * The tree of bone segments of the surgery module. Besides the normal selection it can
 * highlight rows (the segments selected for an operation), which are painted with a coloured
 * band behind the tree.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import sellemex.surgery.SegmentTreeModel;

public class SegmentTree extends JTree {

	private static final long serialVersionUID = 1L;
	private static final Color HIGHLIGHT = new Color(80, 140, 220, 90);

	private TreePath[] m_HighLighted = new TreePath[0];

	public SegmentTree(SegmentTreeModel model, Dimension size) {
		super(model);
		if (size != null) {
			setPreferredSize(size);
		}
		setOpaque(false);
	}

	/** The rows to highlight; null clears them. */
	public void setHighLightedRows(TreePath[] paths) {
		m_HighLighted = paths != null ? paths : new TreePath[0];
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(HIGHLIGHT);
		for (TreePath path : m_HighLighted) {
			Rectangle r = getPathBounds(path);
			if (r != null) {
				g.fillRect(0, r.y, getWidth(), r.height);
			}
		}
		super.paintComponent(g);
	}
}
