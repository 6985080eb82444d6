/*
 * One frame of jaw motion tracking: status (0 = success), time stamp, the camera images, the
 * reprojection error and the 4x4 transformations (row-major) of the upper and lower jaw.
 */
package torrotor.jawtracking;

import java.awt.image.BufferedImage;

public class JawTrackingAlgorithmResult {

	public int status;
	public long timeStamp;
	public BufferedImage cam0;
	public BufferedImage cam1;
	public double error;
	public double[] upperJawTransformation;
	public double[] lowerJawTransformation;
}
