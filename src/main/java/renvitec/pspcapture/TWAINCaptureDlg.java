/*
 * Reads scans from a TWAIN source for a patient, into a study or for an imaging plan. Without a
 * TWAIN source the dialog tells that no scanner is present. See PspCaptureDlg.
 */
package renvitec.pspcapture;

import java.awt.Frame;

import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import romexistwain.TwainSource;

public class TWAINCaptureDlg extends PspCaptureDlg {
	private static final long serialVersionUID = 1L;

	private final TwainSource m_Source;

	/**
	 * @param autoClose whether the dialog closes by itself after the last scan
	 * @param source    the TWAIN source to scan from; null when none is configured
	 */
	public TWAINCaptureDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient patient, boolean pregnant,
			int primaryToothMask, CWorklistEntry worklistEntry, CUser user, int deviceID, CStudy cstudy, CImagingPlan cplan,
			boolean autoClose, TwainSource source) {
		super(owner, title, patient, cstudy, cplan);
		m_Source = source;
		showScannerState(m_Source != null);
	}
}
