/*
 * Keeps the triangles of one mesh as RxMathUtils sorted them into a grid of boxes, with the box
 * ranges, so that later plane cuts of the same shape skip the sorting. A cache belongs to one shape
 * and transform; owners replace it with a new instance when the shape changes. m_Calculating is set
 * while RxMathUtils builds or reads it.
 */
package sellemex.math;

import javax.vecmath.Point3f;

public class Shape3DCalculationCache {

	public volatile boolean m_Calculating = false;

	/** triangle coordinates in box order, three points a triangle; null until filled */
	private Point3f[] m_Coords;
	private float[] m_Zranges;
	private float[][] m_Yranges;
	private float[][][] m_Xranges;
	private int[][][] m_Xrangesi;
	/** min z, max z, min y, max y, min x, max x of the transformed mesh */
	private float[] m_BoundingRanges;
	private int m_Boxes;

	public Point3f[] getCoords() { return m_Coords; }
	public void setCoords(Point3f[] coords) { m_Coords = coords; }

	public float[] getZranges() { return m_Zranges; }
	public void setZranges(float[] zranges) { m_Zranges = zranges; }

	public float[][] getYranges() { return m_Yranges; }
	public void setYranges(float[][] yranges) { m_Yranges = yranges; }

	public float[][][] getXranges() { return m_Xranges; }
	public void setXranges(float[][][] xranges) { m_Xranges = xranges; }

	public int[][][] getXrangesi() { return m_Xrangesi; }
	public void setXrangesi(int[][][] xrangesi) { m_Xrangesi = xrangesi; }

	public void setBoundingRanges(float[] ranges) { m_BoundingRanges = ranges; }

	public int getBoxes() { return m_Boxes; }
	public void setBoxes(int boxes) { m_Boxes = boxes; }
}
