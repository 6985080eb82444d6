/*
 * One entry of the server's dynamic port map: a bridge service and the port it was given, as
 * RxConnection.getPortMap lists them.
 */
package ralradex.types;

import java.io.Serializable;

public class PmBridgeDynPort implements Serializable
{
	private static final long serialVersionUID = 1L;
}
