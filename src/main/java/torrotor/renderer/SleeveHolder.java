/*
 * The dimensions of a guide sleeve the 3D view draws at an implant (millimetres, angles in
 * degrees): the collar, the flange, the cut and the side opening.
 */
package torrotor.renderer;

public class SleeveHolder {

	public double collar_diam_inner;
	public double collar_diam_outer;
	public double collar_height;
	public double collar_offset;
	public double collar_wall_thickness;
	public double flange_height;
	public double flange_diam;
	public double cut_width;
	public double cut_angle;
	/** Middle of the side opening; 0 or less for a closed sleeve. */
	public double open_angle_pos;
	public double open_angle_width;
}
