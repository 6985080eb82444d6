package torrotor.segmentation;

/**
 * Keys for the JSON data structures.
 */
public enum ReluJsonStructures
{
	/** The panoramic arc.*/
	PANORAMIC_ARC, 
	/** The upper arch fitting matrix.*/
	UPPER_FITTING_MATRIX, 
	/** The lower arch fitting matrix.*/ 
	LOWER_FITTING_MATRIX,
	/** The teeth localisation.*/ 
	TEETH_LOCALISATION,
	/** The upper jaw iOS.*/ 
	UPPER_IOS,
	/** The lower jaw iOS.*/ 
	LOWER_IOS,
	/** The point path for left mandibular nerve.*/ 
	LEFT_NERVE_POINT_PATH,
	/** The point path for right mandibular nerve.*/ 
	RIGHT_NERVE_POINT_PATH
}
