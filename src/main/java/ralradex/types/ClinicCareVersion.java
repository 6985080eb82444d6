/*
 * The version of the practice-management integration installed on the server, as the base
 * proxy reports it.
 */
package ralradex.types;

import java.io.Serializable;

public class ClinicCareVersion implements Serializable
{
	private static final long serialVersionUID = 1L;
}
