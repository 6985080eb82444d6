/*
 * Renders one slice of a CBoneSegment tree into an ARGB image sized to the root's x and y
 * dimensions and lets the mouse move through it. The wheel steps the slice index, and a press
 * takes the CBoneSegment currently selected in the JTree. Dragging translates that segment by the
 * pixel movement scaled by resolution, then refreshes the tree model and repaints. paintComponent
 * derives the slice plane in world coordinates, sums per-leaf samples for each pixel, clamps them
 * and writes them into the image buffer, and logs how long this took.
 */
package sellemex.surgery;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CBoneSegment;
import sellemex.types.ISegmentTreeElem;

public class SegmentCanvasDemo extends JPanel implements MouseListener, MouseWheelListener, MouseMotionListener {
	BufferedImage image_;
	CBoneSegment root_;
	int slice_, xs_, ys_, zs_;
	double xres_, yres_, zres_;
	
	SegmentTreeModel stm_;
	JTree tree_;
	
	CBoneSegment selectedSegment_;
	int mouseX_, mouseY_;
	
	public SegmentCanvasDemo(CBoneSegment root,SegmentTreeModel stm, JTree tree) {
		stm_ = stm;
		tree_ = tree;
		xs_ = root.getXS();
		ys_ = root.getYS();
		zs_ = root.getZS();
		xres_ = root.getXRes();
		yres_ = root.getYRes();
		zres_ = root.getZRes();
		image_ = new BufferedImage(xs_, ys_, BufferedImage.TYPE_INT_ARGB);
		root_ = root;
		// zs*zres*0.5/zres reduces to half the slice count, truncated: 400 slices give 200, and
		// 401 also give 200.
		slice_ = (int)(root.getZS()*root.getZRes()* 0.5 / zres_);
		mouseX_ = mouseY_=0;
		addMouseListener(this);
		addMouseWheelListener(this);
		addMouseMotionListener(this);
		setSize(xs_, ys_);
		selectedSegment_ = null; 
	}
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Each wheel notch moves two slices, so a rotation of 3 adds 6 to slice_.
		slice_ += e.getWheelRotation()*2;
		repaint();
	}

	public void mouseDragged(MouseEvent e) {
		int deltaX = e.getX() - mouseX_;
		int deltaY = e.getY() - mouseY_;
		if (selectedSegment_ != null) {
			// Pixel deltas become distances through the pixel resolution: 3 px right with xres_
			// 0.2 moves the segment 0.6 in x. z is never changed, so drags stay in the slice
			// plane.
			selectedSegment_.translate(new Vector3d(xres_*deltaX,yres_*deltaY,0));
			stm_.refreshTree();
			repaint();
		}
		
		// Updated even without a selection, so the next delta is measured from this event rather
		// than from the press.
		mouseX_ = e.getX();
		mouseY_ = e.getY();
	}

	public void mouseMoved(MouseEvent e) {
	}
	
	public void paintComponent (Graphics g) {
		long startTime = System.nanoTime();
		
		// Mapping the slice origin and one-pixel offsets through segmentToWorld, then subtracting
		// the origin, yields world-space step vectors for one pixel along x and along y.
		Point3d p = root_.segmentToWorld(new Point3d(0,0,slice_*zres_));
		Point3d xs = root_.segmentToWorld(new Point3d(xres_,0,slice_*zres_));
		Point3d ys = root_.segmentToWorld(new Point3d(0, yres_,slice_*zres_));
		
		xs.sub(p);
		ys.sub(p);
		
		ArrayList<ISegmentTreeElem> leafArrayList = root_.getLeafs();
		SegmentPlanarIterator[] planarIterators = new SegmentPlanarIterator[leafArrayList.size()];
		for (int i=0; i<planarIterators.length; i++) {
			ISegmentTreeElem elem = leafArrayList.get(i);
		}

		
		// getData returns a copy of the image's raster, which is why setData(r) writes it back
		// before drawing; TYPE_INT_ARGB makes the DataBufferInt cast hold.
		Raster r = image_.getData();
		DataBufferInt db = (DataBufferInt)r.getDataBuffer();
		int b[] = db.getData();
		

		int x,y,i,ix;
		double s;
		int val;
		for (y = 0; y < ys_; y++) {
			// Set all voxel iterators to proper scanline
			for (i=0; i<planarIterators.length; i++) planarIterators[i].setRow(y);
			
			// Row-major index: pixel (x, y) lives at y*xs_ + x.
			ix = xs_*y;
			for (x = 0; x < xs_; x++) {
				s=0;
				for (i=0; i<planarIterators.length; i++) s+= planarIterators[i].next();
				// Summed samples are capped at 255; sums at or below 0.0001 store 0, which is a
				// fully transparent ARGB pixel.
				if (s>255) s = 255;
				val = 0;
				if (s>0.0001) val =  (int)s - 16777216;
				else val = 0;
				
				b[ix] = val;
				ix++;
			}
		}
		
		long estimatedTime = System.nanoTime() - startTime;
		RxLogWriter.LOG.debug( "Slice rastering took " + ((double) estimatedTime * 1e-9) + " seconds" );
		
		image_.setData(r);
        g.drawImage(image_,0,0,null);
	}


	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		double oneDeg = Math.PI/180;
		double step = 5;
		// Cleared first so that a drag moves nothing unless the tree's current selection is a
		// CBoneSegment.
		selectedSegment_ = null;
		
		// Recording the press point makes the first drag delta relative to where the button went
		// down.
		mouseX_ = e.getX();
		mouseY_ = e.getY();
		
		
		if (root_!=null && !root_.isLeaf()) {
			
			final TreePath selectedPath = tree_.getSelectionPath();
			Object selectedNode = null;
			if (selectedPath != null) {
				selectedNode = selectedPath.getLastPathComponent();
			}
			if (selectedNode != null) {
				if (selectedNode instanceof CBoneSegment) {
					RxLogWriter.LOG.debug("SelectedNode: " + selectedNode);
					selectedSegment_ = (CBoneSegment)selectedNode;
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
	}


}
