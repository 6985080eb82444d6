/*
 * Lets the user resize an undecorated window by dragging its edges and corners. Registered with
 * the toolkit for the mouse events of the whole application, it looks only at events inside its
 * window: near an edge it shows the matching resize cursor (also on m_CursorComponents, children
 * that would otherwise keep their own cursor there) and a drag that starts there changes the
 * window's bounds, never below its minimum size.
 */
package belsatec.uikit;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class ResizeListener implements AWTEventListener {

	/** Width in pixels of the band along the edges where a drag resizes. */
	private static final int EDGE = 6;

	/** Components that get the resize cursor too while the mouse is near an edge. */
	Component[] m_CursorComponents = null;

	private final Window m_Window;
	/** Cursor.*_RESIZE_CURSOR of the drag in progress, or -1. */
	private int m_DragType = -1;
	private Point m_DragStart;
	private Rectangle m_StartBounds;
	private boolean m_CursorSet = false;

	public ResizeListener(Window window) {
		m_Window = window;
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		if (!(event instanceof MouseEvent))
			return;
		MouseEvent me = (MouseEvent) event;
		Component src = me.getComponent();
		if (src == null || (src != m_Window && SwingUtilities.getWindowAncestor(src) != m_Window))
			return;
		Point p = me.getLocationOnScreen();
		switch (me.getID()) {
		case MouseEvent.MOUSE_MOVED:
			setCursor(edgeAt(p));
			break;
		case MouseEvent.MOUSE_PRESSED:
			m_DragType = edgeAt(p);
			if (m_DragType >= 0) {
				m_DragStart = p;
				m_StartBounds = m_Window.getBounds();
				me.consume();
			}
			break;
		case MouseEvent.MOUSE_DRAGGED:
			if (m_DragType >= 0) {
				resize(p.x - m_DragStart.x, p.y - m_DragStart.y);
				me.consume();
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			if (m_DragType >= 0)
				me.consume();
			m_DragType = -1;
			break;
		case MouseEvent.MOUSE_EXITED:
			if (m_DragType < 0 && src == m_Window)
				setCursor(-1);
			break;
		default:
			break;
		}
	}

	/** The resize cursor type for a screen point near the window's edges, or -1. */
	private int edgeAt(Point p) {
		if (!m_Window.isShowing())
			return -1;
		Rectangle b = m_Window.getBounds();
		if (!b.contains(p))
			return -1;
		boolean w = p.x < b.x + EDGE, e = p.x >= b.x + b.width - EDGE;
		boolean n = p.y < b.y + EDGE, s = p.y >= b.y + b.height - EDGE;
		if (n && w) return Cursor.NW_RESIZE_CURSOR;
		if (n && e) return Cursor.NE_RESIZE_CURSOR;
		if (s && w) return Cursor.SW_RESIZE_CURSOR;
		if (s && e) return Cursor.SE_RESIZE_CURSOR;
		if (n) return Cursor.N_RESIZE_CURSOR;
		if (s) return Cursor.S_RESIZE_CURSOR;
		if (w) return Cursor.W_RESIZE_CURSOR;
		if (e) return Cursor.E_RESIZE_CURSOR;
		return -1;
	}

	private void setCursor(int type) {
		if (type < 0 && !m_CursorSet)
			return;
		Cursor c = type < 0 ? null : Cursor.getPredefinedCursor(type);
		m_Window.setCursor(c);
		if (m_CursorComponents != null) {
			for (Component comp : m_CursorComponents) {
				if (comp != null)
					comp.setCursor(c);
			}
		}
		m_CursorSet = type >= 0;
	}

	private void resize(int dx, int dy) {
		Rectangle r = new Rectangle(m_StartBounds);
		Dimension min = m_Window.getMinimumSize();
		int t = m_DragType;
		if (t == Cursor.W_RESIZE_CURSOR || t == Cursor.NW_RESIZE_CURSOR || t == Cursor.SW_RESIZE_CURSOR) {
			int w = Math.max(min.width, r.width - dx);
			r.x += r.width - w;
			r.width = w;
		}
		if (t == Cursor.E_RESIZE_CURSOR || t == Cursor.NE_RESIZE_CURSOR || t == Cursor.SE_RESIZE_CURSOR)
			r.width = Math.max(min.width, r.width + dx);
		if (t == Cursor.N_RESIZE_CURSOR || t == Cursor.NW_RESIZE_CURSOR || t == Cursor.NE_RESIZE_CURSOR) {
			int h = Math.max(min.height, r.height - dy);
			r.y += r.height - h;
			r.height = h;
		}
		if (t == Cursor.S_RESIZE_CURSOR || t == Cursor.SW_RESIZE_CURSOR || t == Cursor.SE_RESIZE_CURSOR)
			r.height = Math.max(min.height, r.height + dy);
		m_Window.setBounds(r);
		m_Window.validate();
	}
}
