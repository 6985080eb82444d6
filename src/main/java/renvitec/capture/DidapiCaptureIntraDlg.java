/*
 * Captures intraoral images through DIDAPI for a patient, optionally into a study or for an
 * imaging plan, knowing the patient's primary teeth for the tooth selection. See DidapiCaptureDlg
 * for the device handling.
 */
package renvitec.capture;

import java.awt.Frame;

import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import romexisdidapiw.DidapiWrapper;

public class DidapiCaptureIntraDlg extends DidapiCaptureDlg {
	private static final long serialVersionUID = 1L;

	public DidapiCaptureIntraDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient patient, boolean pregnant,
			int primaryToothMask, CWorklistEntry worklistEntry, CUser user, int deviceID, CStudy cstudy, CImagingPlan cplan,
			DidapiWrapper didapi, short resolutionMode, boolean dicomfullEnabled, boolean autoClose) {
		super(owner, title, patient, didapi, autoClose);
	}
}
