/*
 * Supplies int request and response codes for an abstract subclass of AbstractProcessConnection.
 * Each response code equals its request code plus 700, so photo 3 pairs with 703, freeze-on 4 with
 * 704 and close 6 with 706.
 */
package sellemex.cam;

import com.taltalor.romexis.jsontcp.AbstractProcessConnection;

/**
 * Defines constant for IntraCAM-Connection. 
 *
 */
public abstract class IntracamProcessConnection extends AbstractProcessConnection {

	public static final int INTRACAM_PHOTO_REQUEST = 3;
	public static final int INTRACAM_FREEZE_ON_REQUEST = 4;
	public static final int INTRACAM_CLOSE_REQUEST = 6;
	
    public static final int INTRACAM_PHOTO_RESPONSE = 703;
    public static final int INTRACAM_FREEZE_ON_RESPONSE = 704;
    public static final int INTRACAM_CLOSE_RESPONSE = 706;
    
}
