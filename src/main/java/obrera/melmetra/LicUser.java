/*
 * A serializable record of a user of the licence manager, to whom licences are attached. No
 * field of it is read on the client; the copy constructor gives an independent copy.
 */
package obrera.melmetra;

import java.io.Serializable;

public class LicUser implements Serializable {

	private static final long serialVersionUID = 1L;

	public LicUser() {
	}

	public LicUser(LicUser o) {
	}
}
