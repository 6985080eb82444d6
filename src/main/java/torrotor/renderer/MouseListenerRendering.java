/*
 * Base of the mouse handling of the 3D rendering panel: receives the mouse events of the ray
 * tracing panel and hands them to handler methods that subclasses override (returning true when
 * they used the event). It keeps the panels, the renderers and the drag state the handlers work
 * with, and names the interaction modes of the rendering view.
 */
package torrotor.renderer;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Point3d;

import torrotor.ceph.CephContainer;

public class MouseListenerRendering extends MouseAdapter {

	/** The interaction modes of the rendering view. */
	public enum RenderingGUIMode {
		VIEW, MOVE, MEASURE, ADD_SCREW, CUTTING_PLANE_SELECTION_MODE
	}

	protected RendererPanelRT m_RenderingPanel;
	protected RayTracingPanel m_RayTracingPanel;
	protected RayTracer m_RayTracer;
	protected CubeRenderer m_CubeRenderer;
	protected CephContainer m_CephContainer;
	/** Where the last press or drag step was. */
	protected Point m_Anchor = new Point(-1, -1);
	/** True once the mouse moved with a button down since the press. */
	protected boolean m_Dragged = false;
	/** Eye position of the pick ray of the last press or drag step. */
	protected Point3d m_PrevEyepos = new Point3d();

	public MouseListenerRendering(RendererPanelRT renderingPanel) {
		m_RenderingPanel = renderingPanel;
		m_RayTracingPanel = renderingPanel.m_RayTracingPanel;
		m_CubeRenderer = renderingPanel.getCubeRenderer();
		m_RayTracer = m_RayTracingPanel != null ? m_RayTracingPanel.getRayTracer() : null;
		m_CephContainer = renderingPanel.getCephContainer();
	}

	protected boolean handleMousePressed(MouseEvent me) {
		return false;
	}

	protected boolean handleMouseDragged(MouseEvent me) {
		return false;
	}

	protected boolean handleMouseMoved(MouseEvent me) {
		return false;
	}

	protected boolean handleMouseRelesed(MouseEvent me) {
		return false;
	}

	protected boolean handleMouseWheelMoved(MouseEvent me) {
		return false;
	}

	protected boolean handleMouseClicked(MouseEvent me) {
		return false;
	}

	@Override
	public void mousePressed(MouseEvent me) {
		m_Dragged = false;
		handleMousePressed(me);
		m_Anchor = me.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		m_Dragged = true;
		handleMouseDragged(me);
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		handleMouseMoved(me);
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		handleMouseRelesed(me);
		m_Dragged = false;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent me) {
		handleMouseWheelMoved(me);
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		handleMouseClicked(me);
	}
}
