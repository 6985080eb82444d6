/*
 * A binary voxel model of an object (implant, abutment, tooth): its size in voxels, the packed
 * voxel bits (bit index = sizeZ*sizeY*x + sizeY*z + y, lowest bit first), how many voxels one
 * model unit has, the voxelizing resolution and the position of the voxel block in the model.
 */
package sellemex.tools;

public interface IVoxelSource {

	public int getSizeX();

	public int getSizeY();

	public int getSizeZ();

	/** @return the packed voxel bits */
	public byte[] getVoxelData();

	/**
	 * Reads a voxel file and takes its sizes, scale and offsets.
	 * @return the packed voxel bits, null if the file cannot be read
	 */
	public byte[] load3DData(byte[] fileData);

	/** @return voxels per model unit (millimeter) */
	public double getVoxelingScale();

	/** @return resolution factor the voxels were made with */
	public double getVoxelizingRes();

	/** @return position of the voxel block's corner in the model (millimeter) */
	public double getVoxelizingOffsetX();

	public double getVoxelizingOffsetY();

	public double getVoxelizingOffsetZ();
}
