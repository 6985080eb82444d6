/*
 * A 2D handle drawn over a view to turn and shift an object with the mouse: a circle around the
 * view centre whose rim turns (the angle about the view direction) and arrows inside it that
 * shift left-right or up-down. The angle and the shift of the current drag are read by the view
 * after each step; mirrored views flip the sense.
 */
package torrotor.surgery;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import torrotor.panoramic.tools.UserActionAdapter;

public class RotationTool2D {

	private enum Mode { NONE, ROTATE, LEFT_RIGHT, UP_DOWN }

	/** Half width of the rim that grabs a rotation, in pixels. */
	private static final int RIM = 12;

	private Color m_Color = Color.YELLOW;
	private Dimension m_Dimension = new Dimension(1, 1);
	private boolean m_DrawCircle = true;
	private boolean m_DrawUpDown = false;
	private boolean m_DrawLeftRight = false;
	private Object m_Direction;
	private boolean m_Mirrored = false;

	private Mode m_Mode = Mode.NONE;
	private Mode m_Hover = Mode.NONE;
	private Point m_Start;
	private double m_StartAngle;
	private double m_Angle = 0;
	private int m_DX = 0;
	private int m_DY = 0;

	public void setColor(Color c) {
		m_Color = c;
	}

	public void setDimension(Dimension d) {
		if (d != null) {
			m_Dimension = new Dimension(d);
		}
	}

	public void setDrawCircle(boolean b) {
		m_DrawCircle = b;
	}

	public void setDrawUpDownArrows(boolean b) {
		m_DrawUpDown = b;
	}

	public void setDrawLeftRightArrows(boolean b) {
		m_DrawLeftRight = b;
	}

	/**
	 * @param direction the view direction the tool turns about (a CubeOrientation direction)
	 * @param mirrored true for a mirrored view
	 */
	public void setDirection(Object direction, boolean mirrored) {
		m_Direction = direction;
		m_Mirrored = mirrored;
	}

	public Object getDirection() {
		return m_Direction;
	}

	public void setMirrored(boolean b) {
		m_Mirrored = b;
	}

	public boolean isMirrored() {
		return m_Mirrored;
	}

	/** The turn of the current drag in radians. */
	public double getRotAngleInRadians() {
		return m_Angle;
	}

	/** The left-right shift of the current drag in pixels. */
	public int get_dX() {
		return m_DX;
	}

	/** The up-down shift of the current drag in pixels. */
	public int get_dY() {
		return m_DY;
	}

	public boolean isLeftRightTranslation() {
		return m_Mode == Mode.LEFT_RIGHT;
	}

	public boolean isUpDownTranslation() {
		return m_Mode == Mode.UP_DOWN;
	}

	public void resetRotationTool() {
		m_Mode = Mode.NONE;
		m_Angle = 0;
		m_DX = 0;
		m_DY = 0;
		m_Start = null;
	}

	private Point center() {
		return new Point(m_Dimension.width / 2, m_Dimension.height / 2);
	}

	private double radius() {
		return 0.35 * Math.min(m_Dimension.width, m_Dimension.height);
	}

	private static Point point(UserActionAdapter action, MouseEvent me) {
		return action != null ? action.getPoint() : (me != null ? me.getPoint() : null);
	}

	/** What a press at the point would grab. */
	private Mode modeAt(Point p) {
		Point c = center();
		double d = p.distance(c);
		if (m_DrawCircle && Math.abs(d - radius()) <= RIM) {
			return Mode.ROTATE;
		}
		if (d < radius()) {
			if (m_DrawLeftRight && (!m_DrawUpDown || Math.abs(p.x - c.x) >= Math.abs(p.y - c.y))) {
				return Mode.LEFT_RIGHT;
			}
			if (m_DrawUpDown) {
				return Mode.UP_DOWN;
			}
		}
		return Mode.NONE;
	}

	/** Starts a drag: the values go back to zero and the grabbed part decides the drag. */
	public void handleMousePressed(UserActionAdapter action, MouseEvent me) {
		Point p = point(action, me);
		if (p == null) {
			return;
		}
		resetRotationTool();
		m_Mode = modeAt(p);
		m_Start = p;
		Point c = center();
		m_StartAngle = Math.atan2(p.y - c.y, p.x - c.x);
	}

	public void handleMouseDragged(UserActionAdapter action, MouseEvent me) {
		Point p = point(action, me);
		if (p == null || m_Start == null) {
			return;
		}
		Point c = center();
		switch (m_Mode) {
		case ROTATE:
			m_Angle = Math.atan2(p.y - c.y, p.x - c.x) - m_StartAngle;
			break;
		case LEFT_RIGHT:
			m_DX = p.x - m_Start.x;
			break;
		case UP_DOWN:
			m_DY = p.y - m_Start.y;
			break;
		default:
			break;
		}
	}

	/** Ends the drag; the values stay until the next press. */
	public void handleMouseReleased() {
		m_Start = null;
	}

	public void handleMouseMoved(UserActionAdapter action, MouseEvent me) {
		Point p = point(action, me);
		m_Hover = p != null ? modeAt(p) : Mode.NONE;
	}

	/** Draws the circle, the arrows and, while turning, the angle. */
	public void drawRotationTool2D(Graphics2D g2, Dimension size) {
		setDimension(size);
		Point c = center();
		double r = radius();
		g2.setColor(m_Color);
		if (m_DrawCircle) {
			g2.setStroke(new BasicStroke(m_Hover == Mode.ROTATE || m_Mode == Mode.ROTATE ? 3f : 1.5f));
			g2.draw(new Ellipse2D.Double(c.x - r, c.y - r, 2 * r, 2 * r));
			if (m_Mode == Mode.ROTATE && m_Start != null) {
				g2.draw(new Line2D.Double(c.x, c.y, c.x + r * Math.cos(m_StartAngle + m_Angle), c.y + r * Math.sin(m_StartAngle + m_Angle)));
				g2.drawString(String.format("%.1f\u00b0", Math.toDegrees(m_Angle)), c.x + 5, c.y - 5);
			}
		}
		double a = 0.5 * r;
		if (m_DrawLeftRight) {
			g2.setStroke(new BasicStroke(m_Hover == Mode.LEFT_RIGHT ? 3f : 1.5f));
			arrow(g2, c.x, c.y, c.x - a, c.y);
			arrow(g2, c.x, c.y, c.x + a, c.y);
		}
		if (m_DrawUpDown) {
			g2.setStroke(new BasicStroke(m_Hover == Mode.UP_DOWN ? 3f : 1.5f));
			arrow(g2, c.x, c.y, c.x, c.y - a);
			arrow(g2, c.x, c.y, c.x, c.y + a);
		}
	}

	private static void arrow(Graphics2D g2, double x0, double y0, double x1, double y1) {
		g2.draw(new Line2D.Double(x0, y0, x1, y1));
		double ang = Math.atan2(y1 - y0, x1 - x0);
		for (double s : new double[] { -0.5, 0.5 }) {
			g2.draw(new Line2D.Double(x1, y1, x1 - 10 * Math.cos(ang + s), y1 - 10 * Math.sin(ang + s)));
		}
	}
}
