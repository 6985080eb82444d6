/*
 * The client's view of a cloud case: the server record (CCloudCaseBase) with its status text, the
 * content collected for sending (images, attachments, 3D image, models, CAD/CAM case) and the
 * progress of its upload or download, which it counts as an ICloudProgressCounter and reports to
 * property change listeners as "progress" (percent).
 */
package sellemex.types;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.ICloudProgressCounter;
import sellemex.cadcam.CadCamCaseObj;
import solmetra.types.CPatient;

public class CCloudCase extends CCloudCaseBase implements ICloudProgressCounter {

	private static final long serialVersionUID = 1L;

	/** Internal status of a case that a newer case replaced */
	public static final int ISTATUS_OBSOLETE = 34;

	private final HashMap<Integer, String> m_StatusLabels;
	private String m_StatusText;

	private transient boolean m_ListeningTransfer = false;
	private transient PropertyChangeSupport m_Listeners;
	private transient boolean m_CancelRequest = false;
	private transient long m_FileSize = 0;
	private transient int m_ProgressMin = 0;
	private transient int m_ProgressMax = 100;
	private transient int m_Progress = 0;

	// content collected for sending, not part of the server record
	private transient LinkedList<CDecodedImage> m_ImageList;
	private transient LinkedList<CDecodedImage> m_AttachmentList;
	private transient CImage m_Image3D;
	private transient CImage m_OrthoCase;
	private transient CImage m_SmileDesignCase;
	private transient CImage m_CadcamCaseCImage;
	private transient LinkedList<CImage> m_SurfaceModels;
	private transient CadCamCaseObj m_TransientCadCamCase;
	private transient ArrayList<CImage> m_FittedProfaces;
	private transient List<CSurfaceOverlay> m_FittedSTLs;
	private transient String m_TransientCasePwd;
	private transient boolean m_UpdateToExistingCaseInChain = false;

	/**
	 * @param base         the server record
	 * @param statusLabels texts of the internal statuses
	 */
	public CCloudCase(CCloudCaseBase base, HashMap<Integer, String> statusLabels) {
		m_StatusLabels = statusLabels != null ? statusLabels : new HashMap<Integer, String>();
		setValues(base);
		deriveStatusText();
	}

	/** Sets the status text from the internal status. */
	public void deriveStatusText() {
		String text = m_StatusLabels.get(getInternalStatus());
		m_StatusText = text != null ? text : Integer.toString(getInternalStatus());
	}

	@Override
	public void setInternalStatus(int status) {
		super.setInternalStatus(status);
		deriveStatusText();
	}

	public boolean isCaseObsolete() {
		return getInternalStatus() == ISTATUS_OBSOLETE;
	}

	/** @return the description as text (the cloud keeps it URL encoded) */
	public String getDecDescription() {
		String d = getDescription();
		if (d == null)
			return "";
		try {
			return URLDecoder.decode(d, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return d;
		}
	}

	/** @return the case's patient, null when the case has none */
	public CPatient getCPatient() {
		return getPatient() != null ? new CPatient(getPatient(), null, null) : null;
	}

	@Override
	public String toString() {
		return getCaseId() + " " + getDecDescription() + " (" + m_StatusText + ")";
	}

	// ------------------------------------------------------------ content to send

	public LinkedList<CDecodedImage> getImageList() { return m_ImageList; }
	public void setImageList(LinkedList<CDecodedImage> images) { m_ImageList = images; }
	public LinkedList<CDecodedImage> getAttachmentList() { return m_AttachmentList; }
	public void setAttachmentList(LinkedList<CDecodedImage> attachments) { m_AttachmentList = attachments; }
	public CImage getImage3D() { return m_Image3D; }
	public void setImage3D(CImage image) { m_Image3D = image; }
	public CImage getOrthoCase() { return m_OrthoCase; }
	public void setOrthoCase(CImage image) { m_OrthoCase = image; }
	public CImage getSmileDesignCase() { return m_SmileDesignCase; }
	public void setSmileDesignCase(CImage image) { m_SmileDesignCase = image; }
	public CImage getCadcamCaseCImage() { return m_CadcamCaseCImage; }
	public LinkedList<CImage> getSurfaceModels() { return m_SurfaceModels; }
	public void setSurfaceModels(LinkedList<CImage> models) { m_SurfaceModels = models; }
	public ArrayList<CImage> getFittedProfaces() { return m_FittedProfaces; }
	public void setFittedProfaces(ArrayList<CImage> profaces) { m_FittedProfaces = profaces; }
	public List<CSurfaceOverlay> getFittedSTLs() { return m_FittedSTLs; }
	public void setFittedSTLs(List<CSurfaceOverlay> stls) { m_FittedSTLs = stls; }

	public CadCamCaseObj getTransientCadCamCase() { return m_TransientCadCamCase; }

	/** Sets the CAD/CAM case to send; its case image becomes the CAD/CAM case image. */
	public void setTransientCadCamCase(CadCamCaseObj cadCamCase) {
		m_TransientCadCamCase = cadCamCase;
		m_CadcamCaseCImage = cadCamCase != null ? cadCamCase.getCaseImgObj() : null;
	}

	/** @return the password of the case package, kept only while the case is being sent */
	public String getTrasientCasePwd() { return m_TransientCasePwd; }
	public void setTransientCasePwd(String pwd) { m_TransientCasePwd = pwd; }

	/** True when the case adds to a case already in a chain (only the changes are sent) */
	public boolean isUpdateToExistingCaseInChain() { return m_UpdateToExistingCaseInChain; }
	public void setUpdateToExistingCaseInChain(boolean update) { m_UpdateToExistingCaseInChain = update; }

	// ------------------------------------------------------------ transfer progress

	public boolean isListeningTransfer() { return m_ListeningTransfer; }

	@Override
	public void setListeningTransfer(boolean on) { m_ListeningTransfer = on; }

	@Override
	public void setCloudProcessLimits(int min, int max) {
		m_ProgressMin = Math.max(0, min);
		m_ProgressMax = Math.min(100, Math.max(m_ProgressMin, max));
	}

	@Override
	public void setFileSize(long size) { m_FileSize = size; }

	@Override
	public void downloaded(long nBytes) { countBytes(nBytes); }

	@Override
	public void transferred(long nBytes) { countBytes(nBytes); }

	/** Maps the bytes moved so far into the cloud part of the progress. */
	private void countBytes(long nBytes) {
		if (m_FileSize <= 0)
			return;
		double share = Math.min(1.0, Math.max(0.0, (double) nBytes / m_FileSize));
		setProgress(m_ProgressMin + (int) Math.round(share * (m_ProgressMax - m_ProgressMin)));
	}

	/** Progress of the work before or after the transfer itself (percent). */
	@Override
	public void setNonCloudProgress(int total) { setProgress(total); }

	@Override
	public void cloudTransferDone() { setProgress(m_ProgressMax); }

	@Override
	public void addCloudPropertyChangeListener(PropertyChangeListener listener) {
		listeners().addPropertyChangeListener(listener);
	}

	@Override
	public boolean hasCancelRequest() { return m_CancelRequest; }

	/** Starts counting a new transfer from the lower limit. */
	@Override
	public void cloudExecute() {
		m_CancelRequest = false;
		setProgress(m_ProgressMin);
	}

	@Override
	public void cloudCancel(boolean yes) {
		m_CancelRequest = yes;
		if (yes)
			listeners().firePropertyChange("state", null, "CANCELLED");
	}

	private void setProgress(int progress) {
		int old = m_Progress;
		m_Progress = Math.max(0, Math.min(100, progress));
		listeners().firePropertyChange("progress", old, m_Progress);
	}

	private PropertyChangeSupport listeners() {
		if (m_Listeners == null)
			m_Listeners = new PropertyChangeSupport(this);
		return m_Listeners;
	}
}
