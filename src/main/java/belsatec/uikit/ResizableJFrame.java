/*
 * A borderless, almost fully transparent frame whose outline is kept as a rounded rectangle and
 * which can toggle between its own bounds and the usable area of its screen. The constructor
 * registers a ResizeListener with the toolkit for mouse and mouse-motion events from the whole
 * application, and removes it when the frame is hidden. toggleMaximizeFullScreen saves the
 * pre-maximize bounds in m_StoredBounds and uses m_Maximized to decide which way the next call
 * goes.
 */
package belsatec.uikit;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;

import ralradex.tools.RxLogWriter;

public class ResizableJFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	ResizeListener m_Listener;
	boolean m_Maximized =false;
	/**
	 * Filled in place by getBounds just before maximizing, and reapplied on restore.
	 */
	Rectangle m_StoredBounds = new Rectangle();
	Rectangle m_MaxBounds = new Rectangle();

	public ResizableJFrame() {
		super();
		setUndecorated(true);
		setBackground(new Color(0, 0, 0, 10));
		setMinimumSize(new Dimension(60, 60));
	    setTitle("Romexis");
		
		m_Listener = new ResizeListener(this);
		long eventMask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK;
		Toolkit.getDefaultToolkit().addAWTEventListener(m_Listener, eventMask);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent ce) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(m_Listener);
			}

			@Override
			public void componentResized(ComponentEvent ce) {
				setRShape();
			}

			@Override
			public void componentShown(ComponentEvent ce) {
				setRShape();
			}

			private void setRShape() {
				// Recomputed from the current width and height on every resize and show, with
				// 8-pixel corner arcs.
				Shape shape = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8);
				setShape(shape);
			}
		});
	}

	public void setCursorComponents(Component[] c){
		// Hands the array itself to the listener, so later changes to its elements are visible
		// there.
		m_Listener.m_CursorComponents = c;
	}
	
	public void toggleMaximizeFullScreen(boolean app_in_fullscreen_mode) {
		m_MaxBounds = null;
	    Point p = getLocation();
	    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    GraphicsDevice[] gs = ge.getScreenDevices();
	    for (GraphicsDevice g : gs){
	        Rectangle r = g.getDefaultConfiguration().getBounds();
	        Insets i = Toolkit.getDefaultToolkit().getScreenInsets(g.getDefaultConfiguration());
		    Window w = g.getFullScreenWindow();
RxLogWriter.LOG.error("W:" + w + ":" + ((w != null) ?w.getBounds() :"NULL"));
	        // The screen is chosen by the frame's top-left corner. For example, a 1920x1080 screen
	        // at 0,0 with a 40-pixel bottom inset gives (0, 0, 1920, 1040). If no screen contains
	        // that point, m_MaxBounds stays null and the call changes nothing.
	        if (r.contains(p)){
	        	m_MaxBounds = r;
	        	m_MaxBounds.x += i.left;
	        	m_MaxBounds.y += i.top;
	        	m_MaxBounds.width -= i.left;
	        	m_MaxBounds.width -= i.right;
	        	m_MaxBounds.height -= i.top;
	        	m_MaxBounds.height -= i.bottom;
	        	
	        	// On OS X in fullscreen mode leave room for an additional 22px title bar.
	        	if(app_in_fullscreen_mode && UITools.isMac()) {
	        		m_MaxBounds.height -= 22;
	        		m_MaxBounds.y += 22;
	        	}
	        	break;
	        }
	    }
	    if(m_MaxBounds != null) {
	    	// m_Maximized changes only here, so a restore always returns to the bounds saved by
	    	// the last maximize, even if the frame was moved or resized while maximized.
	    	if(!m_Maximized) {
	    		// store last bounds 
	    		getBounds(m_StoredBounds);
				setBounds(m_MaxBounds);
				m_Maximized = true;
			} else {
				setBounds(m_StoredBounds);
				m_Maximized = false;
			}
	    }
	}	
}
