/*
 * A point as the Simple XML framework writes and reads it, for the smile-design controls.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="Point", strict=false)
public class PointXML
{
	@Element(required = false, name="X")
	public double x;

	@Element(required = false, name="Y")
	public double y;

	public PointXML()
	{
	}

	public PointXML(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/** A null point gives (0, 0). */
	public PointXML(Point2D p)
	{
		if (p != null) {
			x = p.getX();
			y = p.getY();
		}
	}

	public Point2D get()
	{
		return new Point2D.Double(x, y);
	}
}
