/*
 * Sends images of the 3D module (volumes, reslices and saved 2D views) to the DICOM storage
 * application entity. It is the storage dialog of the 2D module without an image frame: the
 * images are listed with checkboxes and stored one after the other with C-STORE.
 */
package torrotor.dicom;

import java.awt.Component;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import renvitec.dicom.DicomStorageDlg;

import ralradex.iserver.IBaseProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DicomStorage3DDlg extends DicomStorageDlg {
	private static final long serialVersionUID = 1L;

	/**
	 * @param source component the dialog is placed over, or null for the main frame
	 * @param cstudy study the images belong to, or null
	 */
	public DicomStorage3DDlg(IRxApplication app, Component source, IBaseProxy baseProxy, IImagingProxy imagingProxy, CPatient patient,
			CUser user, CDicomAe storageAE, String clientAeTitle, LinkedList<CDecodedImage> images, CStudy cstudy) {
		super(app, baseProxy, imagingProxy, source, patient, user, storageAE, clientAeTitle, images, cstudy, null);
	}
}
