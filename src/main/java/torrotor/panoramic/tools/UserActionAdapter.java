/*
 * A user action on a view, made from a mouse event or built by hand (e.g. from a remote touch
 * event): the point, the click count, the buttons and modifier keys held, the cube it is meant
 * for and named extra flags the handlers may look at.
 */
package torrotor.panoramic.tools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class UserActionAdapter {

	private Point m_Point = new Point();
	private int m_ClickCount = 1;
	private boolean m_LeftDown;
	private boolean m_RightDown;
	private boolean m_AltDown;
	private boolean m_ControlDown;
	private boolean m_ShiftDown;
	private int m_CubeId = 0;
	private HashMap<String, Boolean> m_ExtraParams = new HashMap<String, Boolean>();

	public UserActionAdapter() {
	}

	public UserActionAdapter(MouseEvent me) {
		m_Point = me.getPoint();
		m_ClickCount = me.getClickCount();
		m_LeftDown = SwingUtilities.isLeftMouseButton(me);
		m_RightDown = SwingUtilities.isRightMouseButton(me);
		m_AltDown = me.isAltDown();
		m_ControlDown = me.isControlDown();
		m_ShiftDown = me.isShiftDown();
	}

	/** A copy of the point, so handlers may change what they get. */
	public Point getPoint() {
		return new Point(m_Point);
	}

	public void setPoint(int x, int y) {
		m_Point = new Point(x, y);
	}

	public int getX() {
		return m_Point.x;
	}

	public int getY() {
		return m_Point.y;
	}

	public int getClickCount() {
		return m_ClickCount;
	}

	public boolean isLeftDown() {
		return m_LeftDown;
	}

	public void setLeftDown(boolean b) {
		m_LeftDown = b;
	}

	public boolean isRightDown() {
		return m_RightDown;
	}

	public void setRightDown(boolean b) {
		m_RightDown = b;
	}

	public boolean isAltDown() {
		return m_AltDown;
	}

	public void setAltDown(boolean b) {
		m_AltDown = b;
	}

	public boolean isControlDown() {
		return m_ControlDown;
	}

	public boolean isShiftDown() {
		return m_ShiftDown;
	}

	public int getCubeId() {
		return m_CubeId;
	}

	public void setCubeId(int cubeId) {
		m_CubeId = cubeId;
	}

	public void setExtraParam(String name, boolean value) {
		m_ExtraParams.put(name, value);
	}

	public void setExtraParam(String name, Boolean value) {
		m_ExtraParams.put(name, value);
	}

	/** False for a flag that was never set. */
	public boolean getBooleanExtraParam(String name) {
		Boolean b = m_ExtraParams.get(name);
		return b != null && b.booleanValue();
	}
}
