/*
 * An IHE actor configured on the server (a system the HL7 and DICOM integration exchanges
 * messages with); the client only passes it back to the server to remove it.
 */
package ralradex.types;

import java.io.Serializable;

public class CIHEActor implements Serializable
{
	private static final long serialVersionUID = 1L;
}
