/*
 * Exposure of intraoral PSP plates through DIDAPI: the plates are exposed here and read in later
 * by the plate scanner, for a patient and optionally an imaging plan. See DidapiCaptureDlg for the
 * device handling.
 */
package renvitec.capture;

import java.awt.Frame;

import javax.swing.JComponent;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import romexisdidapiw.DidapiWrapper;

public class DidapiPspExposureDlg extends DidapiCaptureDlg {
	private static final long serialVersionUID = 1L;

	public DidapiPspExposureDlg(Frame owner, JComponent source, String title, IImagingProxy imagingProxy, CImagingPlan cplan,
			CPatient patient, CUser user, DidapiWrapper didapi) {
		super(owner, title, patient, didapi, false);
		if (source != null) {
			setLocationRelativeTo(source);
		}
	}
}
