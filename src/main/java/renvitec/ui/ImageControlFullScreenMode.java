/*
 * Shows one image control of an image frame full screen: the control (and, outside smile design,
 * the image adjustment panel beside it) moves into an undecorated window covering the frame's
 * screen. Escape or closing the window puts everything back where it was and tells the listener.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import belsatec.ui.ImageControl;

public class ImageControlFullScreenMode
{
	private final boolean m_SmileDesign;
	private JPanel m_AdjustmentPanel;
	private JPanel m_AdjustmentParent;
	private int m_AdjustmentIndex;
	private ActionListener m_Listener;
	private JFrame m_Window;
	private ImageControl m_Ctrl;
	private Container m_CtrlParent;
	private int m_CtrlIndex;
	private Object m_CtrlConstraints;

	public ImageControlFullScreenMode(boolean smileDesign)
	{
		m_SmileDesign = smileDesign;
	}

	/** The adjustment panel, its parent and its place there, to be shown beside the image. */
	public void setImageAdjustmentDlg(ImageAdjustment adjustment, JPanel panel, JPanel parent, int parentIndex)
	{
		m_AdjustmentPanel = panel;
		m_AdjustmentParent = parent;
		m_AdjustmentIndex = parentIndex;
	}

	/** Told (on the event thread) when full screen has ended. */
	public void setListener(ActionListener listener)
	{
		m_Listener = listener;
	}

	public void maximizeFullScreenImageCtrl(MainImageFrame frame, ImageControl ctrl, LinkedList<ImageControl> controls)
	{
		m_Ctrl = ctrl;
		m_CtrlParent = ctrl.getParent();
		m_CtrlIndex = m_CtrlParent != null ? m_CtrlParent.getComponentZOrder(ctrl) : -1;
		m_CtrlConstraints = m_CtrlParent != null && m_CtrlParent.getLayout() instanceof BorderLayout
				? ((BorderLayout) m_CtrlParent.getLayout()).getConstraints(ctrl) : null;
		for (ImageControl c : controls) {
			if (c != ctrl)
				c.setVisible(false);
		}
		GraphicsConfiguration gc = frame.getMainPanel().getGraphicsConfiguration();
		m_Window = gc != null ? new JFrame(gc) : new JFrame();
		m_Window.setUndecorated(true);
		m_Window.setBounds(gc != null ? gc.getBounds() : new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize()));
		m_Window.getContentPane().setLayout(new BorderLayout());
		m_Window.getContentPane().add(ctrl, BorderLayout.CENTER);
		if (!m_SmileDesign && m_AdjustmentPanel != null)
			m_Window.getContentPane().add(m_AdjustmentPanel, BorderLayout.EAST);
		ctrl.setParentFrame(m_Window);
		JComponent root = m_Window.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "endFullScreen");
		root.getActionMap().put("endFullScreen", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				end();
			}
		});
		m_Window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				end();
			}
		});
		m_Window.setVisible(true);
	}

	/** Puts the control and the adjustment panel back and closes the window. */
	private void end()
	{
		if (m_Window == null)
			return;
		JFrame window = m_Window;
		m_Window = null;
		window.getContentPane().removeAll();
		if (m_CtrlParent != null) {
			int index = Math.min(Math.max(m_CtrlIndex, -1), m_CtrlParent.getComponentCount());
			if (m_CtrlConstraints != null)
				m_CtrlParent.add(m_Ctrl, m_CtrlConstraints, index);
			else
				m_CtrlParent.add(m_Ctrl, index);
			m_CtrlParent.revalidate();
		}
		if (m_AdjustmentParent != null && m_AdjustmentPanel != null && !m_SmileDesign) {
			m_AdjustmentParent.add(m_AdjustmentPanel, Math.min(Math.max(m_AdjustmentIndex, -1), m_AdjustmentParent.getComponentCount()));
			m_AdjustmentParent.revalidate();
		}
		window.dispose();
		if (m_Listener != null)
			m_Listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "endFullScreen"));
	}
}
