/*
 * Parameters of a cloud case (receiver and notes data) that the cloud services store for a case
 * and hand back; the client passes them through unchanged.
 */
package ralradex.tools;

import java.io.Serializable;

public class CloudCaseParams implements Serializable
{
	private static final long serialVersionUID = 1L;
}
