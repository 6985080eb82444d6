/*
 * Shows a component (e.g. a heavyweight 3D canvas) in its own undecorated frame kept exactly over
 * a placeholder container of the main window, following it when it or an ancestor moves or
 * resizes. The frame is shown on creation; glued frames stay always-on-top only while the
 * application has the focus. All glues are listed in m_Glues.
 */
package cyrerex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;

public class WindowGlue implements HierarchyBoundsListener {

	/** Every glue created so far, in creation order. */
	public static final List<WindowGlue> m_Glues = new CopyOnWriteArrayList<>();
	/** Main frame of the application; set at start-up. */
	public static JFrame m_MainFrame;
	/** The running application; set at start-up. */
	public static IRxApplication app;

	private final Container m_Target;
	private final JFrame m_Frame;

	/**
	 * @param target  placeholder container in the main window whose screen area the frame covers
	 * @param content component shown in the glued frame
	 */
	public WindowGlue(Container target, Component content) {
		m_Target = target;
		m_Frame = new JFrame();
		m_Frame.setName("WindowGlue");
		m_Frame.setUndecorated(true);
		m_Frame.setType(java.awt.Window.Type.UTILITY);
		m_Frame.setFocusableWindowState(true);
		m_Frame.getContentPane().setLayout(new BorderLayout());
		m_Frame.getContentPane().add(content, BorderLayout.CENTER);
		m_Frame.setAlwaysOnTop(m_MainFrame == null || m_MainFrame.isFocused());
		target.addHierarchyBoundsListener(this);
		target.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateBounds();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				updateBounds();
			}

			@Override
			public void componentShown(ComponentEvent e) {
				updateBounds();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				m_Frame.setVisible(false);
			}
		});
		m_Glues.add(this);
		updateBounds();
		m_Frame.setVisible(true);
	}

	public JFrame getJFrame() {
		return m_Frame;
	}

	@Override
	public void ancestorMoved(HierarchyEvent e) {
		updateBounds();
	}

	@Override
	public void ancestorResized(HierarchyEvent e) {
		updateBounds();
	}

	/** Puts the frame over the placeholder; the frame keeps its visibility otherwise. */
	private void updateBounds() {
		if (!m_Target.isShowing())
			return;
		Point p = m_Target.getLocationOnScreen();
		m_Frame.setBounds(p.x, p.y, m_Target.getWidth(), m_Target.getHeight());
		m_Frame.validate();
	}

	/** The first glued frame that is showing and always-on-top, or null. */
	public static JFrame getAlwaysOnTopFrame() {
		for (WindowGlue wg : m_Glues) {
			JFrame f = wg.m_Frame;
			if (f.isShowing() && f.isAlwaysOnTop())
				return f;
		}
		return null;
	}

	/**
	 * Sets always-on-top of all glued frames on the Swing event thread, so they cover the main
	 * window only while the application is in front.
	 */
	public static void setAllWindowGlueFramesAlwaysOnTopOnSwingEDT(final boolean onTop) {
		Runnable r = () -> {
			for (WindowGlue wg : m_Glues)
				wg.m_Frame.setAlwaysOnTop(onTop);
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
