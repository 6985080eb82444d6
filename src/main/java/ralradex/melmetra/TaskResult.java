/*
 * The stored outcome of one run of a scheduled server task.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class TaskResult implements Serializable
{
	private static final long serialVersionUID = 1L;
}
