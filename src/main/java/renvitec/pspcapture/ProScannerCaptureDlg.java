/*
 * Reads PSP plates from the plate scanner's program for a patient, into a study or for an
 * imaging plan. The scanner program must be installed on this workstation; without it the dialog
 * tells that no scanner is present. See PspCaptureDlg.
 */
package renvitec.pspcapture;

import java.awt.Frame;

import ralradex.types.CLocalSettings;

import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class ProScannerCaptureDlg extends PspCaptureDlg {
	private static final long serialVersionUID = 1L;

	/**
	 * @param autoClose whether the dialog closes by itself after the last plate
	 */
	public ProScannerCaptureDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient patient, boolean pregnant,
			int primaryToothMask, CWorklistEntry worklistEntry, CUser user, int deviceID, CStudy cstudy, CImagingPlan cplan,
			boolean autoClose) {
		super(owner, title, patient, cstudy, cplan);
		String folder = CLocalSettings.getStringVal(3112, true);
		if (folder == null || folder.isEmpty()) {
			folder = ProScannerProcessLauncher.getProScannerInstallationLocationWin();
		}
		showScannerState(folder != null && new java.io.File(folder, ProScannerProcessLauncher.SCANNER_PROGRAM).exists());
	}
}
