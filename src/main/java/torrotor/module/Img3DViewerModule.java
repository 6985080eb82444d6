/*
 * The 3D module of the standalone viewer. Besides the 3D module it takes the Java 3D canvases out
 * of its panels while another module of the viewer is shown (heavyweight canvases would paint
 * over the other module's card) and puts them back when the module is selected again.
 */
package torrotor.module;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Canvas3D;

import belsatec.imodule.IRxViewer;

public class Img3DViewerModule extends Img3DModule {

	private static final long serialVersionUID = 1L;

	/** A canvas taken out of its panel, with where it was. */
	private static class RemovedCanvas {
		final Canvas3D canvas;
		final Container parent;
		final int index;
		final Object constraints;

		RemovedCanvas(Canvas3D canvas, Container parent, int index, Object constraints) {
			this.canvas = canvas;
			this.parent = parent;
			this.index = index;
			this.constraints = constraints;
		}
	}

	private final IRxViewer m_Viewer;
	private final List<RemovedCanvas> m_RemovedCanvases = new ArrayList<RemovedCanvas>();

	public Img3DViewerModule(IRxViewer viewer) {
		super(false);
		m_Viewer = viewer;
	}

	public IRxViewer getViewer() {
		return m_Viewer;
	}

	/** Takes every Java 3D canvas out of the module's panels, remembering where it was. */
	public void removeCanvases() {
		List<Canvas3D> canvases = new ArrayList<Canvas3D>();
		collectCanvases(this, canvases);
		for (Canvas3D canvas : canvases) {
			Container parent = canvas.getParent();
			int index = 0;
			while (index < parent.getComponentCount() && parent.getComponent(index) != canvas) {
				index++;
			}
			Object constraints = null;
			LayoutManager layout = parent.getLayout();
			if (layout instanceof BorderLayout) {
				constraints = ((BorderLayout) layout).getConstraints(canvas);
			}
			parent.remove(canvas);
			parent.revalidate();
			m_RemovedCanvases.add(new RemovedCanvas(canvas, parent, index, constraints));
		}
	}

	/** Puts the canvases taken out by removeCanvases back where they were. */
	public void recreateCanvases() {
		for (int i = m_RemovedCanvases.size() - 1; i >= 0; i--) {
			RemovedCanvas rc = m_RemovedCanvases.get(i);
			int index = Math.min(rc.index, rc.parent.getComponentCount());
			if (rc.constraints != null) {
				rc.parent.add(rc.canvas, rc.constraints, index);
			} else {
				rc.parent.add(rc.canvas, index);
			}
			rc.parent.revalidate();
			rc.parent.repaint();
		}
		m_RemovedCanvases.clear();
	}

	private static void collectCanvases(Container container, List<Canvas3D> canvases) {
		for (Component c : container.getComponents()) {
			if (c instanceof Canvas3D) {
				canvases.add((Canvas3D) c);
			} else if (c instanceof Container) {
				collectCanvases((Container) c, canvases);
			}
		}
	}
}
