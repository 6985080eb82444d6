/*
 * Lets the user give an imported surface model its orientation before it is fitted in the
 * surgery module: the orientation dialog of surface models, used without the surface scan
 * module, so OK only stores the orientation in the model.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Frame;

import torrotor.surfacescan.SurfaceModelOrientationDialog;

import sellemex.types.SurfaceModel;

public class SurgeryOrientationDialog extends SurfaceModelOrientationDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * @param ui the surgery module the model is fitted in
	 * @param color the colour the model stands for in the fitting dialog, shown as the frame colour
	 */
	public SurgeryOrientationDialog(SurgeryUI ui, Frame owner, Color color, SurfaceModel sm, String title, boolean modal) {
		super(null, null, sm, owner, title, modal);
		if (color != null) {
			getRootPane().setBorder(javax.swing.BorderFactory.createLineBorder(color, 3));
		}
	}
}
