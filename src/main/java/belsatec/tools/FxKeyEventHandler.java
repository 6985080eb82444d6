/*
 * Copies the Alt, Ctrl and Shift state of each received key event into static flags, which any
 * code can read through the static getters. All instances share these flags, so the latest handled
 * event or reset call decides the values.
 */
package belsatec.tools;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Handler for recognizing pressed modifier keys (L/R Alt is one key here !)
 * 
 */
public class FxKeyEventHandler implements EventHandler<KeyEvent>
{
	private static boolean m_isAltDown = false;
	private static boolean m_isCtrlDown = false; // same for L/R
	private static boolean m_isShiftDown = false;

	@Override
	public void handle(KeyEvent event)
	{
		m_isAltDown = event.isAltDown();
		m_isCtrlDown = event.isControlDown();
		m_isShiftDown = event.isShiftDown();
	}

	/**
	 * resets all pressed keys to false
	 */
	public void reset()
	{
		m_isAltDown = false;
		m_isCtrlDown = false; // same for L/R
		m_isShiftDown = false;
	}

	public static boolean isAltDown()
	{
		return m_isAltDown;
	}

	public static boolean isCtrlDown()
	{
		return m_isCtrlDown;
	}

	public static boolean isShiftDown()
	{
		return m_isShiftDown;
	}

}
