/*
 * Straightens and crops the image of an image control: the user turns it by dragging outside the
 * crop frame or draws a line that should be level, and moves or sizes the crop frame. The tool
 * draws outline, frame and grid over the image; applyFinalCrop keeps rotation and crop as
 * operations of the image. Listeners hear of each change, or in a dialog of the double click that
 * finishes it.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.concurrent.CopyOnWriteArrayList;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

public class ImageAlignmentTool implements MouseListener, MouseMotionListener {

	/** Distance in image pixels within which an edge of the crop frame can be grabbed. */
	private static final int EDGE = 8;

	private ImageControl m_ImageControl;
	private CDecodedImage m_CDImage;
	private final boolean m_DialogMode;
	private final CopyOnWriteArrayList<ActionListener> m_Listeners = new CopyOnWriteArrayList<>();

	private boolean m_Grid = false, m_Drag = false, m_RotateControls = false, m_FreeRotate = false, m_Crop = false;
	/** Rotation in degrees, clockwise, around m_RotationPoint (image coordinates). */
	private double m_Angle = 0;
	private Point2D m_RotationPoint = new Point2D.Double();
	/** Crop frame in image coordinates; null means the whole image. */
	private Rectangle m_CropRect = null;
	/** Alignment line drawn by the user, image coordinates. */
	private Point2D m_LineStart = null, m_LineEnd = null;

	/** What the current drag does: 0 none, 1 rotate, 2 move crop, 3 size crop, 4 new crop, 5 line. */
	private int m_DragMode = 0;
	private int m_DragEdges = 0;
	private Point2D m_DragStart;
	private double m_DragStartAngle;
	private Rectangle m_DragStartRect;

	public ImageAlignmentTool(ImageControl imageControl, CDecodedImage cdimage) {
		this(imageControl, cdimage, true);
	}

	/**
	 * @param dialogMode true in the import dialog: a double click finishes the tool and the
	 *                   listeners are told then; false: they are told after each change
	 */
	public ImageAlignmentTool(ImageControl imageControl, CDecodedImage cdimage, boolean dialogMode) {
		m_ImageControl = imageControl;
		m_DialogMode = dialogMode;
		setImage(cdimage);
	}

	public void setImageControl(ImageControl imageControl) {
		m_ImageControl = imageControl;
	}

	/** Works on another image; rotation, line and crop start afresh. */
	public void setImage(CDecodedImage cdimage) {
		m_CDImage = cdimage;
		resetRotationAndCrop();
	}

	/** Sets the rotation centre to the image centre and the crop frame to the whole image. */
	public void preScale() {
		resetRotationAndCrop();
		fire();
	}

	public void setRotationPoint(double x, double y) {
		m_RotationPoint = new Point2D.Double(x, y);
	}

	public void addListener(ActionListener listener) {
		m_Listeners.add(listener);
	}

	public void enableGrid(boolean b) {
		m_Grid = b;
		repaint();
	}

	public void setDragEnabled(boolean b) {
		m_Drag = b;
	}

	/** Alignment by a drawn line. */
	public void enableRotateControls(boolean b) {
		m_RotateControls = b;
		repaint();
	}

	/** Rotation by dragging outside the crop frame. */
	public void enableFreeRotate(boolean b) {
		m_FreeRotate = b;
	}

	public void enableCrop(boolean b) {
		m_Crop = b;
		repaint();
	}

	/** Forgets rotation, alignment line and crop. */
	public void resetRotationAndCrop() {
		m_Angle = 0;
		m_LineStart = m_LineEnd = null;
		m_CropRect = null;
		if (m_CDImage != null)
			m_RotationPoint = new Point2D.Double(m_CDImage.getWidth() / 2.0, m_CDImage.getHeight() / 2.0);
		repaint();
	}

	/**
	 * Turns the alignment line into the rotation that makes it level (or upright, if it is closer
	 * to vertical).
	 *
	 * @param useLine    take the angle from the drawn line
	 * @param autoCrop   fit the crop frame to the largest area the rotated image covers
	 * @param clearLine  forget the line afterwards
	 */
	public void onRotateImage(boolean useLine, boolean autoCrop, boolean clearLine) {
		if (useLine && m_LineStart != null && m_LineEnd != null && !m_LineStart.equals(m_LineEnd)) {
			double a = Math.toDegrees(Math.atan2(m_LineEnd.getY() - m_LineStart.getY(),
					m_LineEnd.getX() - m_LineStart.getX()));
			// The nearest multiple of 90 degrees is the target direction.
			double target = Math.round(a / 90.0) * 90.0;
			m_Angle = target - a;
		}
		if (autoCrop && m_CDImage != null && m_Angle != 0)
			m_CropRect = ImageTools.rotateAndScaleAutoCrop(m_CDImage.getWidth(), m_CDImage.getHeight(), m_Angle,
					m_RotationPoint.getX(), m_RotationPoint.getY(), 1.0);
		if (clearLine)
			m_LineStart = m_LineEnd = null;
		repaint();
	}

	/**
	 * Gives the image the rotation and, with cropping on, the crop; the control shows the image
	 * anew.
	 */
	public void applyFinalCrop() {
		if (m_CDImage == null || m_CDImage.getImage() == null)
			return;
		boolean changed = false;
		// The turn becomes a rotate-and-scale operation of the image (code 14), applied after its
		// earlier operations, and the crop its crop frame (operation 15), so the original pixels,
		// the 90 degree turns and the other operations stay as they are.
		if (Math.abs(m_Angle) > 0.001) {
			CImageOp op = new CImageOp(14);
			op.setRotateAndScale(m_Angle, m_RotationPoint.getX(), m_RotationPoint.getY(), 1.0);
			m_CDImage.addImageOp(op, false);
			changed = true;
		}
		Rectangle whole = new Rectangle(0, 0, m_CDImage.getWidth(), m_CDImage.getHeight());
		if (m_Crop && m_CropRect != null && !m_CropRect.contains(whole)) {
			Rectangle crop = m_CropRect.intersection(whole);
			if (!crop.isEmpty()) {
				m_CDImage.setImageCrop(crop, 0);
				m_CDImage.setImageCropEnabled(true);
				changed = true;
			}
		}
		if (changed) {
			m_CDImage.resetDisplayImage();
			m_CDImage.setModifiedFlag();
			if (m_ImageControl != null) {
				// the frame of the image changed: the view fits and places it anew
				if (m_ImageControl.getImageView() != null)
					m_ImageControl.getImageView().resized(true);
				m_ImageControl.refreshImage();
			}
		}
		m_Angle = 0;
		m_CropRect = null;
		m_RotationPoint = new Point2D.Double(whole.width / 2.0, whole.height / 2.0);
	}

	/** Drops the image, the control and the listeners. */
	public void cleanUp() {
		m_Listeners.clear();
		m_CDImage = null;
		m_ImageControl = null;
	}

	/**
	 * Draws the tool over the image; the graphics work in image pixels (scaled by the view's
	 * zoom), rect is the image area on screen.
	 */
	public void draw(Graphics2D g, Rectangle rect, double scale) {
		if (m_CDImage == null || g == null)
			return;
		int w = m_CDImage.getWidth(), h = m_CDImage.getHeight();
		Graphics2D g2 = (Graphics2D) g.create();
		float px = (float) (1.0 / Math.max(scale, 0.0001));
		g2.setStroke(new BasicStroke(px));
		Rectangle crop = m_CropRect != null ? m_CropRect : new Rectangle(0, 0, w, h);
		AffineTransform rot = AffineTransform.getRotateInstance(Math.toRadians(m_Angle), m_RotationPoint.getX(),
				m_RotationPoint.getY());
		if (m_Angle != 0) {
			g2.setColor(Color.YELLOW);
			g2.draw(new Path2D.Double(new Rectangle(0, 0, w, h), rot));
		}
		if (m_Crop) {
			// Darken what will be cut away.
			Area outside = new Area(new Rectangle(0, 0, w, h));
			outside.subtract(new Area(crop));
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
			g2.setColor(Color.BLACK);
			g2.fill(outside);
			g2.setComposite(AlphaComposite.SrcOver);
			g2.setColor(Color.WHITE);
			g2.draw(crop);
		}
		if (m_Grid) {
			g2.setColor(new Color(255, 255, 255, 110));
			int step = Math.max(10, Math.min(w, h) / 10);
			for (int x = crop.x + step; x < crop.x + crop.width; x += step)
				g2.draw(new Line2D.Double(x, crop.y, x, crop.y + crop.height));
			for (int y = crop.y + step; y < crop.y + crop.height; y += step)
				g2.draw(new Line2D.Double(crop.x, y, crop.x + crop.width, y));
		}
		if (m_RotateControls && m_LineStart != null && m_LineEnd != null) {
			g2.setColor(Color.CYAN);
			g2.setStroke(new BasicStroke(2 * px));
			g2.draw(new Line2D.Double(m_LineStart, m_LineEnd));
		}
		g2.dispose();
	}

	// ---- mouse ----

	private Point2D toImage(MouseEvent e) {
		ImageView view = m_ImageControl != null ? m_ImageControl.getImageView() : null;
		if (view == null)
			return null;
		Point p = view.convertToImagePoint(e.getX(), e.getY());
		return new Point2D.Double(p.x, p.y);
	}

	/** Which edges of the crop frame lie at the point: bits 1 left, 2 right, 4 top, 8 bottom. */
	private int edgesAt(Point2D p, Rectangle r) {
		int edges = 0;
		boolean inY = p.getY() > r.y - EDGE && p.getY() < r.y + r.height + EDGE;
		boolean inX = p.getX() > r.x - EDGE && p.getX() < r.x + r.width + EDGE;
		if (inY && Math.abs(p.getX() - r.x) < EDGE)
			edges |= 1;
		if (inY && Math.abs(p.getX() - (r.x + r.width)) < EDGE)
			edges |= 2;
		if (inX && Math.abs(p.getY() - r.y) < EDGE)
			edges |= 4;
		if (inX && Math.abs(p.getY() - (r.y + r.height)) < EDGE)
			edges |= 8;
		return edges;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!m_Drag || m_CDImage == null)
			return;
		Point2D p = toImage(e);
		if (p == null)
			return;
		m_DragStart = p;
		Rectangle crop = m_CropRect != null ? m_CropRect : new Rectangle(0, 0, m_CDImage.getWidth(), m_CDImage.getHeight());
		m_DragStartRect = new Rectangle(crop);
		m_DragEdges = m_Crop ? edgesAt(p, crop) : 0;
		if (m_RotateControls) {
			m_DragMode = 5;
			m_LineStart = p;
			m_LineEnd = p;
		} else if (m_DragEdges != 0) {
			m_DragMode = 3;
		} else if (m_Crop && crop.contains(p) && m_CropRect != null) {
			m_DragMode = 2;
		} else if (m_FreeRotate) {
			m_DragMode = 1;
			m_DragStartAngle = m_Angle;
		} else if (m_Crop) {
			m_DragMode = 4;
		}
		e.consume();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_DragMode == 0)
			return;
		Point2D p = toImage(e);
		if (p == null)
			return;
		double dx = p.getX() - m_DragStart.getX(), dy = p.getY() - m_DragStart.getY();
		int w = m_CDImage.getWidth(), h = m_CDImage.getHeight();
		switch (m_DragMode) {
		case 1: {
			double a0 = Math.atan2(m_DragStart.getY() - m_RotationPoint.getY(), m_DragStart.getX() - m_RotationPoint.getX());
			double a1 = Math.atan2(p.getY() - m_RotationPoint.getY(), p.getX() - m_RotationPoint.getX());
			m_Angle = m_DragStartAngle + Math.toDegrees(a1 - a0);
			break;
		}
		case 2: {
			Rectangle r = new Rectangle(m_DragStartRect);
			r.x = (int) Math.max(0, Math.min(w - r.width, r.x + dx));
			r.y = (int) Math.max(0, Math.min(h - r.height, r.y + dy));
			m_CropRect = r;
			break;
		}
		case 3: {
			int x1 = m_DragStartRect.x, y1 = m_DragStartRect.y;
			int x2 = x1 + m_DragStartRect.width, y2 = y1 + m_DragStartRect.height;
			if ((m_DragEdges & 1) != 0)
				x1 = (int) Math.max(0, Math.min(x2 - EDGE, x1 + dx));
			if ((m_DragEdges & 2) != 0)
				x2 = (int) Math.min(w, Math.max(x1 + EDGE, x2 + dx));
			if ((m_DragEdges & 4) != 0)
				y1 = (int) Math.max(0, Math.min(y2 - EDGE, y1 + dy));
			if ((m_DragEdges & 8) != 0)
				y2 = (int) Math.min(h, Math.max(y1 + EDGE, y2 + dy));
			m_CropRect = new Rectangle(x1, y1, x2 - x1, y2 - y1);
			break;
		}
		case 4: {
			int x1 = (int) Math.max(0, Math.min(m_DragStart.getX(), p.getX()));
			int y1 = (int) Math.max(0, Math.min(m_DragStart.getY(), p.getY()));
			int x2 = (int) Math.min(w, Math.max(m_DragStart.getX(), p.getX()));
			int y2 = (int) Math.min(h, Math.max(m_DragStart.getY(), p.getY()));
			if (x2 - x1 > EDGE && y2 - y1 > EDGE)
				m_CropRect = new Rectangle(x1, y1, x2 - x1, y2 - y1);
			break;
		}
		case 5:
			m_LineEnd = p;
			break;
		default:
			break;
		}
		e.consume();
		repaint();
		if (!m_DialogMode)
			fire();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (m_DragMode == 5)
			onRotateImage(true, m_Crop, false);
		m_DragMode = 0;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (m_DialogMode && m_Drag && e.getClickCount() > 1)
			fire();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	private void repaint() {
		if (m_ImageControl != null)
			m_ImageControl.repaint();
	}

	private void fire() {
		ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "alignment");
		for (ActionListener l : m_Listeners)
			l.actionPerformed(ev);
	}
}
