/*
 * Obtains a native view handle for the window that contains the video component and hands it to
 * libvlc, so the media player can draw into that view. attach gets the handle through
 * getWindowComponentIdFromWindow, which uses reflection to follow the window's AWT peer down to
 * its platform window, content view and AWT view pointer. The other protected methods reach a
 * handle through similar chains, starting from a component's peer or a Canvas peer. Any reflection
 * failure in attach is logged, and the id stays 0.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A VideoSurface whose attach gives libvlc a native view pointer through
 * libvlc_media_player_set_nsobject.
 */
public class MacVideoSurface extends VideoSurface {
    private static final Logger logger = LogManager.getLogger(MacVideoSurface.class);

    public MacVideoSurface(Component component) {
        super(component);
    }


    @Override
    public void attach(ILibVlc libvlc, NativeTypes.libvlc_media_player_t media_player) {
        long componentId = 0;
        component();
        try {
            componentId = getWindowComponentIdFromWindow(SwingUtilities.getWindowAncestor(component()));
        } catch (NoSuchMethodException e) {
            logger.catching(e);
        } catch (SecurityException e) {
            logger.catching(e);
        } catch (IllegalAccessException e) {
            logger.catching(e);
        } catch (IllegalArgumentException e) {
            logger.catching(e);
        } catch (InvocationTargetException e) {
            logger.catching(e);
        }
        logger.debug("Component id given to libvlc is " + componentId);
        libvlc.libvlc_media_player_set_nsobject(media_player, componentId);
    }


    protected long getWindowComponentIdFromWindow(Window window) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        List<Field> fieldList = new ArrayList<Field>();
        Field peerField = null;
        // Walks from the window's own class up to Object, collecting declared fields. If more than
        // one class declares a field named "peer", the later assignment wins, so the top-most
        // class's field is used.
        for (Class<?> c = window.getClass(); c != null; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (Field classField : fields) {
                logger.trace("Add field " + classField.getName());
                if (classField.getName().equals("peer")) {
                    // setAccessible is needed because getDeclaredFields also returns non-public
                    // fields, and get on those would otherwise throw IllegalAccessException.
                    classField.setAccessible(true);
                    peerField = classField;
                }
                fieldList.add(classField);
            }
        }
        // If no class declares a "peer" field, 0 is returned after a warning rather than an
        // exception.
        if (peerField == null) {
            logger.warn("Null peer field, cannot set up video component");
            return 0;
        }
        // Each step looks up a public no-argument method on the runtime class of the previous
        // result. The chain goes from peer to getPlatformWindow, then getContentView, then
        // getAWTView.
        Object windowPeer = peerField.get(window);
        Method getPlatformWindow = windowPeer.getClass().getMethod("getPlatformWindow");
        Object platformWindow = getPlatformWindow.invoke(windowPeer);
        Method getContentView = platformWindow.getClass().getMethod("getContentView");
        Object contentView = getContentView.invoke(platformWindow);
        Method getAwtView = contentView.getClass().getMethod("getAWTView");
        // The cast unboxes the Long returned by invoke into the primitive handle.
        return (Long) getAwtView.invoke(contentView);
    }


    protected long getWindowComponentIdFromComponent(Component component) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // getPeer is looked up as a public method of Component through reflection and invoked on
        // the given component.
        Method getPeer = Component.class.getMethod("getPeer");
        Object componentPeer = getPeer.invoke(component);

        // getWindowPeer is looked up with getDeclaredMethod on the peer's superclass, which also
        // finds non-public methods. setAccessible then allows the call.
        Method getWindowPeer = componentPeer.getClass().getSuperclass()
                .getDeclaredMethod("getWindowPeer");
        getWindowPeer.setAccessible(true);
        Object peer = getWindowPeer.invoke(componentPeer);

        // From here the chain matches the window-based method: platform window, then content view,
        // then AWT view pointer.
        Method getPlatformWindow = peer.getClass().getMethod("getPlatformWindow");
        Object platformWindow = getPlatformWindow.invoke(peer);
        Method getContentView = platformWindow.getClass().getMethod("getContentView");
        Object contentView = getContentView.invoke(platformWindow);
        Method getAwtView = contentView.getClass().getMethod("getAWTView");
        return (Long) getAwtView.invoke(contentView);
    }


    /**
     * Reads the native pointer of the canvas' platform component via reflection.
     * 
     * @return
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    protected long getComponentIdFromCanvas(Canvas canvas) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Gets the canvas peer, then searches its class hierarchy for a "platformComponent" field
        // and calls getPointer on that field's value.
        Method getPeer = Canvas.class.getMethod("getPeer");
        Object componentPeer = getPeer.invoke(canvas);

        List<Field> fieldList = new ArrayList<Field>();
        Field platformComponentField = null;
        // As in the window search, the last class in the walk that declares the field supplies it.
        // Without one, 0 is returned.
        for (Class<?> c = componentPeer.getClass(); c != null; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (Field classField : fields) {
                logger.debug("Add field " + classField.getName());
                if (classField.getName().equals("platformComponent")) {
                    classField.setAccessible(true);
                    platformComponentField = classField;
                }
                fieldList.add(classField);
            }
        }
        if (platformComponentField == null) {
            logger.warn("Null platformComponent field");
            return 0;
        }

        Object platformComponent = platformComponentField.get(componentPeer);

        Method getPointer = platformComponent.getClass().getMethod("getPointer");
        // setAccessible is called on getPointer before invoking it, and the resulting Long is
        // unboxed as the handle.
        getPointer.setAccessible(true);
        return (Long) getPointer.invoke(platformComponent);
    }


    /**
     * Reads the view pointer from the canvas peer via reflection.
     * 
     * @param canvas
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    protected long getComponentIdFromCanvasAppleJdk6(Canvas canvas) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Takes a shorter path than getComponentIdFromCanvas: it calls getViewPtr directly on the
        // canvas peer and unboxes the result.
        Method getPeer = Component.class.getMethod("getPeer");
        Object peer = getPeer.invoke(canvas);
        Method getViewPtr = peer.getClass().getMethod("getViewPtr");
        Object ptr = getViewPtr.invoke(peer);
        return (Long) ptr;
    }
}
