/*
 * Holds the numeric interaction-mode constants, together with a small contract for scrollable
 * panels covering a scale update with a boolean result, module key lookup and selection state.
 */
package torrotor.ui;

public interface IScrollablePanel
{
	/**
	 * The modes run consecutively from 0 to 31 with no gaps or duplicates, and code comparing
	 * modes by number depends on each value staying unique, so a new mode needs an unused value
	 * such as 32.
	 */
	public static final int BASIC				   = 0;
	public static final int CUBE_EDITING 		   = 1;
	public static final int DATA_EDITING 		   = 2;
	public static final int ANGLE_MEASURING        = 3;
	public static final int LENGTH_MEASURING 	   = 4;
	public static final int TEXT_ADDING 		   = 5;
	public static final int ARROW_ADDING 		   = 6;
	public static final int SQUARE_ROI_ADDING 	   = 7;
	public static final int CIRCLE_ROI_ADDING 	   = 8;
	public static final int CUBE_ROI_ADDING 	   = 9;
	public static final int SHPERE_ROI_ADDING 	   = 10;
	public static final int CROP 				   = 11;
	public static final int DRAW_LEFT_PA 		   = 12;
	public static final int DRAW_RIGHT_PA 		   = 13;
	public static final int PANORAMA_DRAWING 	   = 14;
	public static final int PANORAMA_EDITING 	   = 15;
	public static final int NERVE_DRAWING 		   = 16;
	public static final int IMPLANT_ADDING 		   = 17;
	public static final int IMPLANT_DRAWING 	   = 18;
	public static final int REGION_GROW 	   	   = 19;
	public static final int FREE_REGION_GROW   	   = 20;
	public static final int JAW_TRACKING_MARKER_SELECTION = 21;
	public static final int JAW_SEGMENTATION_LIMITING = 22;
	public static final int JAW_TRACKING_SEED_POINT_ADDING = 23;
	public static final int LEVELSET_SEGMENTATION_ACTION_MODE = 24;
	public static final int IMPLANT_COPYING = 25;
	public static final int AIRWAYS_TOOL = 26;
	public static final int CEPH_ADDING = 27;
	public static final int MOVE_MODE = 28;
	public static final int SPHERICAL_HARMONICS_SELECTION = 29;
	public static final int HEAD_ORIENTATION = 30;
	public static final int CROP_FOR_SEGMENTATION = 31;
	
	public boolean setScale();
	
	public String getModuleKey();
	
	public void setSelected(boolean selected, boolean setPaintFalse);
}
