/*
 * Hooks of an image control for tools that draw on the image or need its mouse input: paint
 * listeners run in their order after the image is painted (see ImageControlPaintListener), and
 * external mouse listeners receive the mouse events of the image area. unregisterAll detaches
 * everything a tool registered.
 */
package belsatec.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import sellemex.tools.ImageView;

public class ImageControlHandler extends ImageControlPaintListener {

	/** Every paint listener registered, so that unregisterAll can remove them. */
	private final LinkedHashSet<IImageControlPaintListener> m_Registered = new LinkedHashSet<>();
	private final CopyOnWriteArrayList<MouseListener> m_MouseListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<MouseMotionListener> m_MotionListeners = new CopyOnWriteArrayList<>();

	@Override
	public void registerPaintListener(IImageControlPaintListener listener, int order) {
		super.registerPaintListener(listener, order);
		if (listener != null) {
			synchronized (m_Registered) {
				m_Registered.add(listener);
			}
		}
	}

	@Override
	public void unregisterPaintListener(IImageControlPaintListener listener) {
		super.unregisterPaintListener(listener);
		synchronized (m_Registered) {
			m_Registered.remove(listener);
		}
	}

	/** Makes the view paint this handler's listeners over its image. */
	public void setImageView(ImageView view) {
		if (view != null)
			view.setImageControlHandler(this);
	}

	/** Adds a listener for the mouse events of the image area; it also gets motion events if it takes them. */
	public void registerExternalMouseListener(MouseListener listener) {
		if (listener != null && !m_MouseListeners.contains(listener))
			m_MouseListeners.add(listener);
	}

	/** Adds a listener for the mouse movements of the image area. */
	public void registerExternalMouseListener(MouseMotionListener listener) {
		if (listener instanceof MouseListener)
			registerExternalMouseListener((MouseListener) listener);
		else if (listener != null && !m_MotionListeners.contains(listener))
			m_MotionListeners.add(listener);
	}

	public void unregisterExternalMouseListener(MouseListener listener) {
		m_MouseListeners.remove(listener);
	}

	public void unregisterExternalMouseListener(MouseMotionListener listener) {
		m_MotionListeners.remove(listener);
		if (listener instanceof MouseListener)
			m_MouseListeners.remove(listener);
	}

	/** Removes all paint and mouse listeners. */
	public void unregisterAll() {
		IImageControlPaintListener[] all;
		synchronized (m_Registered) {
			all = m_Registered.toArray(new IImageControlPaintListener[0]);
		}
		for (IImageControlPaintListener l : all)
			unregisterPaintListener(l);
		m_MouseListeners.clear();
		m_MotionListeners.clear();
	}

	/** True when a tool listens to the mouse; the control then leaves the events to it. */
	boolean hasExternalMouseListeners() {
		return !m_MouseListeners.isEmpty() || !m_MotionListeners.isEmpty();
	}

	/** Passes a mouse event of the image area on to the external listeners. */
	void dispatchMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_MOVED) {
			for (MouseMotionListener l : m_MotionListeners) {
				if (e.getID() == MouseEvent.MOUSE_DRAGGED)
					l.mouseDragged(e);
				else
					l.mouseMoved(e);
			}
		}
		for (MouseListener l : m_MouseListeners) {
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				l.mousePressed(e);
				break;
			case MouseEvent.MOUSE_RELEASED:
				l.mouseReleased(e);
				break;
			case MouseEvent.MOUSE_CLICKED:
				l.mouseClicked(e);
				break;
			case MouseEvent.MOUSE_ENTERED:
				l.mouseEntered(e);
				break;
			case MouseEvent.MOUSE_EXITED:
				l.mouseExited(e);
				break;
			case MouseEvent.MOUSE_DRAGGED:
				if (l instanceof MouseMotionListener)
					((MouseMotionListener) l).mouseDragged(e);
				break;
			case MouseEvent.MOUSE_MOVED:
				if (l instanceof MouseMotionListener)
					((MouseMotionListener) l).mouseMoved(e);
				break;
			default:
				break;
			}
		}
	}
}
