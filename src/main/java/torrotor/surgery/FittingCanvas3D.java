/*
 * A 3D view of the surgery fitting dialog: the models seen with the camera of the view and a
 * help text in its top left corner. Two canvases can be synchronised, so turning or zooming one
 * moves the camera of the other the same way.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.media.j3d.J3DGraphics2D;

import torrotor.jawtracking.RxCanvas3D;

public class FittingCanvas3D extends RxCanvas3D {

	private static final long serialVersionUID = 1L;
	private static final Font HELP_FONT = new Font("Arial", Font.PLAIN, 15);

	private String m_HelpText = "";
	private Color m_HelpColor = Color.BLACK;
	private FittingCanvas3D m_Synchronized;

	public FittingCanvas3D(GraphicsConfiguration config) {
		super(config);
	}

	public void setHelpText(String text, Color color) {
		m_HelpText = text != null ? text : "";
		m_HelpColor = color != null ? color : Color.BLACK;
		if (getView() != null) {
			getView().repaint();
		}
	}

	/** The canvas whose camera follows this one's. */
	public void setSynchronizedCanvas(FittingCanvas3D other) {
		m_Synchronized = other;
	}

	/** Gives the other canvas this camera (pan, tilt, distance, field of view, centre, zoom). */
	private void synchronize() {
		FittingCanvas3D other = m_Synchronized;
		if (other == null || other.getView() == null) {
			return;
		}
		other.setCameraPos(getCamPan(), getCamTilt(), getCamDist(), getCamFOV(), getCamZoom(), getCOI_X(), getCOI_Y(), getCOI_Z());
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		super.mouseDragged(me);
		synchronize();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		super.mouseWheelMoved(mwe);
		synchronize();
	}

	@Override
	public void postRender() {
		if (m_HelpText.isEmpty()) {
			return;
		}
		J3DGraphics2D g = getGraphics2D();
		g.setFont(HELP_FONT);
		g.setColor(m_HelpColor);
		g.drawString(m_HelpText, 8, 22);
		g.flush(false);
	}
}
