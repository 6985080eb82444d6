/*
 * Plain bean of an implant drawn on a 2D image, as carried in a cloud package. Written and read
 * with the package's XML encoder.
 */
package sellemex.cloud;

import sellemex.melmetra.Implant;

public class CImplantPOJO {

	private Implant implant;

	public Implant getImplant() {
		return implant;
	}

	public void setImplant(Implant implant) {
		this.implant = implant;
	}
}
