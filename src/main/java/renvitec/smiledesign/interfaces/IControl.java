/*
 * A control drawn over a smile-design image (for example the smile area), painted in image
 * coordinates.
 */
package renvitec.smiledesign.interfaces;

import java.awt.Graphics2D;

public interface IControl
{
	public void paint(Graphics2D g);
}
