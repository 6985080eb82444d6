/*
 * Mutable x, y, z holder that JawSegmentationStack fills in place.
 */
package torrotor.segmentation;

public class JawSegmentationStackXYZ
{
	public int x;
	public int y;
	public int z;
}
