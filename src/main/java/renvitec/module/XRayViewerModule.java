/*
 * The 2D module of the standalone viewer. XRayModule checks for this class to leave capture off
 * and to export without a signed-in user; besides that, DICOM and DICOMDIR imports go through the
 * viewer's own open dialogs, which create the patient and the images in the viewer's local store.
 */
package renvitec.module;

import belsatec.imodule.IRxViewer;

public class XRayViewerModule extends XRayModule {

	private static final long serialVersionUID = 1L;

	private final IRxViewer m_Viewer;

	public XRayViewerModule(IRxViewer viewer) {
		super();
		m_Viewer = viewer;
	}

	public IRxViewer getViewer() {
		return m_Viewer;
	}

	/** Lets the viewer ask for DICOM files or a folder and open them. */
	@Override
	protected void onImportDicomImage() {
		m_Viewer.showOpenDcmDialog();
	}

	/** Lets the viewer ask for a DICOMDIR file and open it. */
	@Override
	protected void onImportDicomDirImages() {
		m_Viewer.showOpenDicomDirDialog();
	}
}
