/*
 * The configuration of one scheduled server task, as listed, inserted and updated through the
 * base proxy.
 */
package ralradex.types;

import java.io.Serializable;

public class CTaskConfig implements Serializable
{
	private static final long serialVersionUID = 1L;
}
