/*
 * Lets the user place up to two coloured dots on a zoomed and panned image and drag them,
 * reporting changes to one ActionListener. Mouse positions are turned into image coordinates by
 * subtracting the view offset and dividing by the zoom factor, and dots are stored in those
 * coordinates. A paint listener registered with the image control handler draws the dots each
 * repaint. A mouse handler installed on the image control's pan listener claims right-button
 * events and events that hit a dot, so they go to this class instead of panning. Call register at
 * construction, then unregister before clear, because unregister still needs the component and
 * handler that clear drops.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;

/**
 * Listener for drawing dots to image.
 * 
 */
public class ClickDotsListener extends ImgListener {
	/**
	 * Component coordinates of the last press.
	 */
	private int m_MousePressedX = -1;
	private int m_MousePressedY = -1;

	private int m_MousePressedOffsetX = -1;
	private int m_MousePressedOffsetY = -1;

	/**
	 * Image coordinates of the last press.
	 */
	private int m_MousePressedPointX = -1;
	private int m_MousePressedPointY = -1;

	private int m_MousePressedPointDraggingX = -1;
	private int m_MousePressedPointDraggingY = -1;

	private int m_MouseMovedX = -1;
	private int m_MouseMovedY = -1;

	/**
	 * Set to 1 while the mouse is over the component and 0 after it exits. Painting is skipped
	 * only when it is negative.
	 */
	private int m_State = 0;

	private int m_MouseFirstPressedX = -1;
	private int m_MouseFirstPressedY = -1;

	private boolean m_RightDragging = false;
	private boolean m_RightPressed = false;

	private ActionListener m_Listener;

	private Component m_Component;

	/**
	 * Caps how many dots a press can add, and notifyListener fires only at exactly this count.
	 */
	private int MAX_DOTS_COUNT = 2;

	/**
	 * Dot diameter and hit radius in screen pixels. Code divides it by the zoom to get image
	 * units.
	 */
	private int m_DotSize = 15;

	/**
	 * Holds the last scale passed to imageContolScale.
	 */
	private double m_ImageScale = 1.0;

	private ImageView m_ImageView;

	private ArrayList<Point> m_Points = new ArrayList<Point>();

	private Color m_Color = Color.RED;

	private Cursor m_DrawingCursor;

	private ImageControlHandler m_ImageControlHandler;
	private IImageControlPaintListener m_PaintListener;

	private Point m_DraggingPoint;

	private ImageControl m_ImageControl;
	private IImageControlMouseListener m_ImageControlMouseListener;

	private ArrayList<Point> m_MappedPoints;

	public ClickDotsListener( Component cmp, ImageControl imageControl, Cursor drawingCursor,
			ImageControlHandler imageControlHandler) {
			// These fields must be set before register runs below, since register adds listeners
			// to m_Component.
			m_ImageControl = imageControl;
			m_ImageView = m_ImageControl.getImageView();
		m_DrawingCursor = drawingCursor;
		m_ImageControlHandler = imageControlHandler;

		m_Component = cmp;

		m_PaintListener = new IImageControlPaintListener() {

			@Override
			public void imageContolPaint(ImageControlPaintData g) {

				// Nothing is drawn without graphics, a view, or at least one dot.
				if (m_State < 0 || g.g == null || m_ImageView == null)
					return;

				if (m_Points == null || m_Points.isEmpty())
					return;

				Point offset = m_ImageView.getOffset();

				double zoomFactor = g.scale;

				

				Graphics2D g2d = g.g;

				final java.awt.Composite tmpComposite = g2d.getComposite();

				// Dividing by the zoom keeps the dot about m_DotSize pixels wide on screen. At
				// zoom 2 it is 7.5 image units, which scale back to 15 pixels.
				double size = m_DotSize / zoomFactor;

				g2d.setColor(m_Color);
				g2d.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.8f));

				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				final float fontSize = (float) (30.0 / zoomFactor);
				g2d.setFont(g2d.getFont().deriveFont(fontSize));
				g2d.setStroke(new BasicStroke((float) (1.0 / zoomFactor)));

				// Half-length of each crosshair arm, likewise kept near 20 screen pixels.
				final int delta = (int) (20.0 / zoomFactor);

				int idx = 1;
				for (Point p : m_Points) {

					final float px = (float) p.getX();
					final float py = (float) p.getY();

					Color c = Color.red;
					// Colour follows list order: the first dot is green, the second blue, then red
					// and magenta, and cyan from the fifth on.
					switch (idx) {
					case 1:
						c = Color.GREEN;
						break;
					case 2:
						c = Color.BLUE;
						break;
					case 3:
						c = Color.RED;
						break;
					case 4:
						c = Color.MAGENTA;
						break;
					default:
						c = Color.CYAN;
					}

					g2d.setColor(c);

					// Moves the ellipse's top-left corner so the circle is centred on the dot.
					final float pxx = (float) (px - (size / 2));
					final float pyy = (float) (py - (size / 2));
					final Ellipse2D oval = new Ellipse2D.Float(pxx, pyy,
							(float) size, (float) size);

					// A faint fill at 0.2 alpha with a stronger 0.4 outline keeps the image under
					// the dot visible.
					g2d.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.2f));
					g2d.fill(oval);

					g2d.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.4f));
					g2d.draw(oval);

					// A black crosshair through the dot centre marks the exact position.
					g2d.setColor(Color.black);
					g2d.drawLine(((int) p.getX()) - delta, (int) p.getY(),
							((int) p.getX()) + delta, (int) p.getY());
					g2d.drawLine((int) p.getX(), ((int) p.getY()) - delta,
							((int) p.getX()), (int) (p.getY() + delta));

					idx++;
				}

				if (m_MappedPoints != null)
					for (Point p : m_MappedPoints) {
						
						g2d.setColor(Color.MAGENTA);						
						float px = (float)p.getX();
						float py = (float)p.getY();
						
					}
			}

			@Override
			public void imageContolScale(double scale) {
				m_ImageScale = scale;
			}
		};

		// m_PaintListener must exist before this call, because register passes it to the handler.
		register(m_ImageView, m_ImageControlHandler);

		createMouseAdapter();
	}

	public void setPoints(ArrayList<Point> lst) {
		if (m_Points == null)
			m_Points = new ArrayList<Point>();

		// Replaces the contents of the existing list rather than keeping a reference to the
		// caller's list.
		m_Points.clear();

		m_Points.addAll(lst);
	}

	public void clear() {
		// Only drops references and detaches nothing. Calling unregister after this fails on the
		// null component.
		m_PaintListener = null;
		m_ImageView = null;
		m_DrawingCursor = null;
		m_ImageControlHandler = null;
		m_Component = null;
		m_Listener = null;
	}

	/**
	 * register mouse and paint listeners.
	 * 
	 * @param imageView
	 * @param ich
	 */
	public void register(ImageView imageView, ImageControlHandler ich) {

		RxLogWriter.LOG.debug("SmileDesignIntraImageAlign::register");

		m_ImageView = imageView;
		m_ImageControlHandler = ich;

		m_Component.addMouseMotionListener(this);
		m_Component.addMouseListener(this);

		// Crosshair while dot placement is active; unregister restores the default cursor.
		m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.registerPaintListener(m_PaintListener, 0);
		} else {
			RxLogWriter.LOG.debug("SmileDesignIntraImageAlign:register:m_ImageControlHandler == null");
		}

	}

	/**
	 * un register mouse and image listeners.
	 */
	public void unregister() {

		ImageControl.PanListener pan = m_ImageControl.getPanListener();

		// Returns the shared pan listener to normal panning, undoing the handler set in
		// createMouseAdapter.
		if (pan != null)
			pan.setDefaultMode();

		m_Component.removeMouseMotionListener(this);
		m_Component.removeMouseListener(this);

		m_Component.setCursor(Cursor.getDefaultCursor());

		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterPaintListener(m_PaintListener);
		}
	}

	/**
	 * sets the listener to be notified about dot updates
	 * 
	 * @param l
	 */
	public void setListener(ActionListener l) {
		m_Listener = l;
	}

	/**
	 * notifies the listener about dot updates
	 */
	public void notifyListener() {

		// Fires only once the full set of dots exists, so listeners never see a partial pair.
		if (m_Points.size() == MAX_DOTS_COUNT && m_Listener != null) {
			ActionEvent event = new ActionEvent(this, 0, "DOT_UPDATE");

			m_Listener.actionPerformed(event);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {

		if (m_DraggingPoint != null) {
		}

		// Any release ends a drag, so the pan handler stops claiming events, and the final
		// positions are reported.
		m_DraggingPoint = null;

		notifyListener();
	}

	@Override
	public void mousePressed(MouseEvent e) {

		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;

		// Only non-left presses place or pick up dots.
		if (SwingUtilities.isLeftMouseButton(e))
			return;

		m_State = 1;

		Point offset = m_ImageView.getOffset();

		double zoomFactor = m_ImageView.getZoomFactor();
		int x = e.getX();
		int y = e.getY();

		m_MousePressedX = x;
		m_MousePressedY = y;

		m_MousePressedOffsetX = offset.x;
		m_MousePressedOffsetY = offset.y;

		// Example: a press at (110,60) with offset (10,20) and zoom 2 maps to image point (50,20).
		m_MousePressedPointX = (int) ((m_MousePressedX - m_MousePressedOffsetX) / zoomFactor);
		m_MousePressedPointY = (int) ((m_MousePressedY - m_MousePressedOffsetY) / zoomFactor);

		m_MouseMovedX = x;
		m_MouseMovedY = y;

		Point pntHit = getHitPoint(e.getPoint());

		// A miss adds a new dot only while under the cap. A hit starts dragging that dot, so
		// further presses past two dots just reselect existing ones.
		if (pntHit == null) {
			if (m_Points.size() < MAX_DOTS_COUNT) {
				int x2 = (int) ((e.getX() - offset.x) / zoomFactor);
				int y2 = (int) ((e.getY() - offset.y) / zoomFactor);

				m_Points.add(new Point(x2, y2));

				RxLogWriter.LOG.debug("Added pnt: " + x2 + "," + y2);
			}
		} else {
			m_DraggingPoint = pntHit;
		}

		updateComponent();
	}

	/**
	 * Installs a mouse event handler on the pan listener so that right button
	 * events and events hitting a dot are handled here instead of panning.
	 */
	private void createMouseAdapter() {

		m_ImageControlMouseListener = new IImageControlMouseListener() {

			private boolean ret = false;

			// Returning true claims the event from panning: always during a drag, for any
			// right-button event, and for other events only when they hit a dot.
			@Override
			public boolean mouseEventHandled(Object e) {

				if (m_DraggingPoint != null)
					return true;

				if (e instanceof MouseEvent) {

					MouseEvent event = (MouseEvent) e;

					if (SwingUtilities.isRightMouseButton(event))
						return true;

					Point pnt = getHitPoint(((MouseEvent) e).getPoint());

					ret = (pnt != null);

					if (ret)
						RxLogWriter.LOG.debug("ThreeDots: hit true");

					return ret;

				}
				return false;
			}
		};

		ImageControl.PanListener pan = m_ImageControl.getPanListener();

		if (pan != null) {
			pan.setMouseEventHandler(m_ImageControlMouseListener);
			pan.setDragOnMousekey(true, true, false);

		}
	}

	/**
	 * Returns the Point which was hitting.
	 * 
	 * @param point
	 * @return Hit point or null.
	 */
	protected Point getHitPoint(Point point) {

		Point offset = m_ImageView.getOffset();

		double zoomFactor = m_ImageView.getZoomFactor();
		int x = point.x;
		int y = point.y;

		Point pntHit = null;

		int x2 = (int) ((x - offset.x) / zoomFactor);
		int y2 = (int) ((y - offset.y) / zoomFactor);

		for (Point p : m_Points) {

			// The first pass compares in image coordinates, with a hit radius of m_DotSize divided
			// by the zoom. The first dot in list order within range wins.
			if (p.distance(x2, y2) < ((m_DotSize) / zoomFactor)) {
				pntHit = p;
				return pntHit;
			}
		}

		for (Point p : m_Points) {

			// The second pass compares the raw component position against the stored dots.
			if (p.distance(x, y) < ((m_DotSize) / zoomFactor)) {
				pntHit = p;
				return pntHit;
			}
		}

		return null;
	}

	@Override
	public void mouseMoved(MouseEvent e) {

		int x = e.getX();
		int y = e.getY();

		m_MouseMovedX = x;
		m_MouseMovedY = y;

		m_State = 1;

		Point offset = m_ImageView.getOffset();
		double zoomFactor = m_ImageView.getZoomFactor();

		double x2 = (x - offset.x) / (zoomFactor);
		double y2 = (y - offset.y) / (zoomFactor);

	}

	@Override
	public void mouseEntered(MouseEvent e) {

		int x = e.getX();
		int y = e.getY();

		m_MouseMovedX = x;
		m_MouseMovedY = y;

		m_State = 1;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// set the mouse state to 0, signaling no mouse on the image
		m_State = 0;
	}

	@Override
	public void mouseDragged(MouseEvent e) {

		if (SwingUtilities.isLeftMouseButton(e))
			return;

		// The dot moves only while the converted position stays inside the image, but the listener
		// is notified on every drag step.
		if (m_DraggingPoint != null) {
			Point offset = m_ImageView.getOffset();
			double zoomFactor = m_ImageView.getZoomFactor();

			int x = e.getX();
			int y = e.getY();

			x = (int) ((x - offset.x) / zoomFactor);
			y = (int) ((y - offset.y) / zoomFactor);

			if (insideImage(x, y)) {
				m_DraggingPoint.setLocation(x, y);
			}

			notifyListener();

			updateComponent();
		}
	}

	/**
	 * Checks if the given points are inside the image.
	 * 
	 * @param x
	 * @param y
	 */
	private boolean insideImage(int x, int y) {

		int m_ImageWidth = m_ImageView.getImageWidth();
		int m_ImageHeight = m_ImageView.getImageHeight();
		boolean inside = true;

		// The bounds are strict at zero, so row 0 and column 0 count as outside, as do positions
		// at the full width or height.
		if (x > 0 && y > 0 && x < m_ImageWidth && y < m_ImageHeight) {

		} else {

			inside = false;
		}

		return inside;
	}

	private void updateComponent() {

		if (m_Component != null)
			m_Component.repaint();

	}

	/**
	 * Returns the dots clicked.
	 */
	public ArrayList<Point> getPoints() {
		// A new list holding the same Point objects, so moving a returned point also moves the
		// stored dot.
		ArrayList<Point> points = new ArrayList<Point>();

		points.addAll(m_Points);
		return points;
	}

	/**
	 * Copies the given points into a reused list, as setPoints does.
	 */
	public void setMappedPoints(ArrayList<Point> points) {
		if (m_MappedPoints == null)
			m_MappedPoints = new ArrayList<Point>();

		m_MappedPoints.clear();
		m_MappedPoints.addAll(points);
	}

}
