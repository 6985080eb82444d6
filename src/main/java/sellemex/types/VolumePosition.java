/*
 * Where a volume was taken: its size in voxels, the pixel size in millimetres, the position of the
 * field of view, the capture program and the jaw shape and size chosen for it. The panoramic
 * curves are placed from these values.
 */
package sellemex.types;

public class VolumePosition {

	public double pixelSize = 0.0;
	public int sizeX = 0;
	public int sizeY = 0;
	public int sizeZ = 0;
	public int posX = 0;
	public int posY = 0;
	public int posZ = 0;
	public int program = 0;
	public int jawShape = 0;
	public int jawSize = 0;
}
