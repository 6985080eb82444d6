/*
 * Properties of a surface scan (face scan) image: its date, its size and its editable comment,
 * as for 3D images.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Frame;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import torrotor.ui.Img3DPropertiesDlg;

public class SurfaceScanPropertiesDlg extends Img3DPropertiesDlg {

	private static final long serialVersionUID = 1L;

	public SurfaceScanPropertiesDlg(Frame owner, Component locationParent, IImagingProxy imagingProxy, CImage cimage) {
		super(owner, locationParent, imagingProxy, cimage);
		setTitle(torrotor.res.ResImg3D.L_SURFACE);
	}
}
