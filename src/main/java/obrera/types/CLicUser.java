/*
 * A licence manager user as the licence proxy lists, inserts and updates it.
 */
package obrera.types;

import java.io.Serializable;

public class CLicUser implements Serializable
{
	private static final long serialVersionUID = 1L;
}
