/*
 * What the cloud licence service reports about a licence stored there.
 */
package obrera.types;

import java.io.Serializable;

public class LicenseInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
}
