/*
 * Integer codes for kinds of view, held as constants with no methods. The values are distinct, and
 * 4 goes to VIEW_ANNOTATION out of declaration order.
 */
package sellemex.types_3d;

public class ViewType {
	public static final int VIEW_USER = 1;
	public static final int VIEW_EXPLORER = 2;
	public static final int VIEW_PANORAMIC = 3;
	public static final int VIEW_SECTION = 5;
	public static final int VIEW_TMJ = 6;

	public static final int VIEW_ANNOTATION = 4;

	// User 2D Views
	public static final int VIEW_RADIOLOGY = 7;

	// Sub View of Planar View
	public static final int VIEW_PLANAR_SUB_X = 8;
	public static final int VIEW_PLANAR_SUB_Y = 9;
	public static final int VIEW_PLANAR_SUB_Z = 10;
	
	public static final int VIEW_SUPERIMPOSE = 11;
	public static final int VIEW_SUPERIMPOSE_SUB_IMAGE_VIEW = 12;
	
	public static final int VIEW_CENTRIC = 13;
	
	public static final int VIEW_SURGERY = 14;
	
	public static final int VIEW_CEPH = 15;
	
}
