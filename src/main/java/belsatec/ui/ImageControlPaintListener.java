/*
 * Composite paint listener that fans paint and scale calls out to registered listeners grouped by
 * an integer order. The TreeMap keeps the groups in ascending key order. Within a group, listeners
 * run in registration order. Registration and removal lock on m_Sync, and the dispatch methods
 * walk the same map to forward each call. isCloneRegistered asks the children in the same order
 * and stops at the first one that reports a clone.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

/**
 * Paintlistener for implementing image control paint
 */
public class ImageControlPaintListener implements IImageControlPaintListener
{

    /**
     * Private lock guarding changes to m_PaintListeners, so outside code cannot synchronize on it.
     */
    private final          Object                                              m_Sync = new Object();
    /**
     * Order key to the listeners with that key. Empty lists are removed, so every key present has
     * at least one listener.
     */
    private
    SortedMap<Integer, ArrayList<IImageControlPaintListener>> m_PaintListeners    = new TreeMap<>();

    /**
     * Listeners registered without an order share group 0. They run after negative orders and
     * before positive ones.
     */
    public void registerPaintListener(IImageControlPaintListener listener) {
        registerPaintListener(listener, 0);
    }

    /**
     * Sets a orderable paint listener, to order the listeners
     * @param listener
     * @param order
     */
    public void registerPaintListener(IImageControlPaintListener listener, int order) {

        // A null listener is ignored, so it is never stored.
        if (listener == null) {
            return;
        }

        synchronized (m_Sync) {
            // A listener is added only once per order. The same listener registered under two
            // different orders is kept in both groups and is called twice per paint.
            if (!m_PaintListeners.containsKey(order)) {
                m_PaintListeners.put(order, new ArrayList<>());
                m_PaintListeners.get(order).add(listener);
            } else {
                if (!m_PaintListeners.get(order).contains(listener)) {
                    m_PaintListeners.get(order).add(listener);
                }
            }

        }

    }

    public void unregisterPaintListener(IImageControlPaintListener listener) {

        if (listener == null) {
            return;
        }

        synchronized (m_Sync) {

            Iterator<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> it = m_PaintListeners
                    .entrySet().iterator();

            // Removes the listener from every order group, then drops any group left empty.
            while (it.hasNext()) {
                Map.Entry<Integer, ArrayList<IImageControlPaintListener>> entry = it.next();

                //Remove listener
                if (entry.getValue().contains(listener)) {
                    entry.getValue().remove(listener);
                }

                //Remove entry itsself
                if (entry.getValue().size() == 0) {
                    it.remove();
                }

            }
        }
    }

    @Override
    public void imageContolPaint(ImageControlPaintData g) {

        // Groups are visited by ascending key. For example, listeners at orders 5, -1 and 0 are
        // called as -1, 0, then 5.
        for (Integer key : m_PaintListeners.keySet()) {
            for (IImageControlPaintListener l : m_PaintListeners.get(key)) {
                if (l != null) {
                    l.imageContolPaint(g);
                } else {
                    RxLogWriter.LOG.debug("imageContolPaint null listener");
                }
            }
        }

    }

    @Override
    public void imageContolScale(double scale) {

        for (Integer key : m_PaintListeners.keySet()) {
            for (IImageControlPaintListener l : m_PaintListeners.get(key)) {
                if (l != null) {
                    l.imageContolScale(scale);
                } else {
                    RxLogWriter.LOG.debug("imageContolScale null listener");
                }
            }
        }

    }

    /**
     *
     * Detects if a clone listener exists
     *
     * @return true if any registered listener has a clone registered
     */
    @Override
    public boolean isCloneRegistered() {

        // Returns true at the first child reporting a clone, so later listeners are not asked.
        for (Integer key : m_PaintListeners.keySet()) {
            for (IImageControlPaintListener l : m_PaintListeners.get(key)) {
                if (l != null) {
                    if (l.isCloneRegistered()) {
                        return true;
                    }
                } else {
                    RxLogWriter.LOG.debug("isSDClone Listener is null");
                }
            }
        }

        return false;
    }
}
