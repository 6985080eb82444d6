/*
 * A receiving facility of the HL7 integration together with its connected addresses and
 * certificates, as the server hands it out; the client passes it back unchanged.
 */
package ralradex.types;

import java.io.Serializable;

public class CReceivingFacility implements Serializable
{
	private static final long serialVersionUID = 1L;
}
