/*
 * The stored row of an HL7 receiving facility, used by the client as the filter of a search on
 * the server.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class ReceivingFacility implements Serializable
{
	private static final long serialVersionUID = 1L;
}
