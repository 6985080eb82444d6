/*
 * Capture dialog of a cone-beam volume. It talks to the reconstruction PC of the X-ray unit
 * (NorreVia): in capture mode it waits for the frame set of the new exposure to appear and
 * fetches its reconstruction; in artefact removal mode it queues the given frame set for metal
 * artefact removal with the chosen threshold and waits for the job. Each volume received is
 * stored as a new image of the patient; getSavedImages gives them to the module. The module may
 * see setVisible return before the dialog is closed, so m_DialogClosed tells when it is.
 */
package torrotor.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import norrevia.NorreVia;
import norrevia.P3DParam;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.Overlay;
import sellemex.types.CImage;
import sellemex.types.RawImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;

public class CBCTCaptureDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	/** Polling interval of the reconstruction PC, in milliseconds. */
	private static final int POLL_MS = 1000;

	/** True once the dialog has been closed, whichever way. */
	public volatile boolean m_DialogClosed = false;

	private final Img3DModule m_Module;
	private final NorreVia m_NorreVia;
	private final String m_Host;
	private final int m_Port;
	private final CPatient m_Patient;
	private final CUser m_User;
	private final CWorklistEntry m_Worklist;
	private final boolean m_ArtefactElim;
	private final IArtefactCtrl m_ArtefactCtrl;
	private final String m_DatasetID;
	private final boolean m_DicomFull;
	private final boolean m_Impression;
	private final LinkedList<CImage> m_SavedImages = new LinkedList<CImage>();
	private final JLabel m_Status = new JLabel(" ");
	private final JProgressBar m_Progress = new JProgressBar(0, 100);
	private final JSlider m_Threshold = new JSlider(1000, 4095, 3000);
	private final HashSet<String> m_KnownFrameSets = new HashSet<String>();
	private Timer m_Timer;
	/** Frame set being fetched or processed, null while waiting for a new one. */
	private String m_CurrentJob;

	public CBCTCaptureDlg(Frame owner, Component parent, Img3DModule module, NorreVia norreVia, IImagingProxy imagingProxy, String host,
			int port, CPatient patient, CUser user, CWorklistEntry worklist, int deviceID, boolean artefactElim, IArtefactCtrl artefactCtrl,
			String datasetID, boolean dicomfullEnabled, boolean impression)
	{
		super(owner, artefactElim ? ResImg3D.L_ELIMINATE_ARTIFACTS : impression ? ResImg3D.L_IMPRESSION_CAPTURE : ResImg3D.L_CAPTURE_CBCT,
				true, true);
		m_Module = module;
		m_NorreVia = norreVia;
		m_Host = host;
		m_Port = port;
		m_Patient = patient;
		m_User = user;
		m_Worklist = worklist;
		m_ArtefactElim = artefactElim;
		m_ArtefactCtrl = artefactCtrl;
		m_DatasetID = datasetID;
		m_DicomFull = dicomfullEnabled;
		m_Impression = impression;
		m_ReturnValue = IDCANCEL;
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(m_Status, BorderLayout.NORTH);
		content.add(m_Progress, BorderLayout.CENTER);
		if (artefactElim)
		{
			m_Threshold.setMajorTickSpacing(1000);
			m_Threshold.setPaintLabels(true);
			content.add(m_Threshold, BorderLayout.SOUTH);
		}
		getContentPane().add(content);
		addOkCancelPanel();
		if (artefactElim)
			m_ButtonOK.setText(ResImg3D.L_ELIMINATE_ARTIFACTS);
		else
			m_ButtonOK.setVisible(false);
		pack();
		setLocationRelativeTo(parent != null ? parent : owner);
		if (!artefactElim)
			startWaitingForCapture();
	}

	public LinkedList<CImage> getSavedImages()
	{
		return m_SavedImages;
	}

	/** @return the last stored volume, or null */
	public CImage getSavedImage()
	{
		return m_SavedImages.isEmpty() ? null : m_SavedImages.getLast();
	}

	public void resetSavedImage()
	{
		m_SavedImages.clear();
	}

	/** Remembers the frame sets already on the reconstruction PC and polls for a new one. */
	private void startWaitingForCapture()
	{
		try
		{
			String[] sets = m_NorreVia.getFrameSetList(m_Host, m_Port, false);
			if (sets != null)
				m_KnownFrameSets.addAll(Arrays.asList(sets));
			m_Status.setText(ResImg3D.TIP_CAPTURE + " (" + m_NorreVia.getRecPCVersion(m_Host, m_Port) + ")");
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("CBCTCaptureDlg: the reconstruction PC " + m_Host + ":" + m_Port + " does not answer", e);
			m_Status.setText(ResImg3D.MSG_CAPTURE_FAILED + ": " + e.getMessage());
			return;
		}
		m_Progress.setIndeterminate(true);
		m_Timer = new Timer(POLL_MS, e -> pollCapture());
		m_Timer.start();
	}

	private void pollCapture()
	{
		try
		{
			if (m_CurrentJob == null)
			{
				String[] sets = m_NorreVia.getFrameSetList(m_Host, m_Port, false);
				if (sets != null)
					for (String id : sets)
						if (m_KnownFrameSets.add(id))
						{
							m_CurrentJob = id;
							m_Status.setText(ResImg3D.MSG_CBCT_CAPTURE_SAVING + " " + id);
						}
			}
			if (m_CurrentJob != null && fetchVolume(m_CurrentJob))
				finish(IDOK);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("CBCTCaptureDlg: polling failed", e);
			m_Status.setText(ResImg3D.MSG_CAPTURE_FAILED + ": " + e.getMessage());
		}
	}

	/** Queues the frame set for artefact removal and polls the job. */
	@Override
	protected void onOK()
	{
		if (!m_ArtefactElim || m_Timer != null)
			return;
		int r = m_NorreVia.addToArtefactRemovalQueue(m_DatasetID, m_Threshold.getValue(), false);
		if (r != 0)
		{
			m_Status.setText(ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID);
			return;
		}
		m_CurrentJob = m_DatasetID;
		m_ButtonOK.setEnabled(false);
		m_Threshold.setEnabled(false);
		m_Timer = new Timer(POLL_MS, e -> pollArtefactJob());
		m_Timer.start();
	}

	private void pollArtefactJob()
	{
		try
		{
			String[] failed = m_NorreVia.getFailedJobs();
			if (failed != null && Arrays.asList(failed).contains(m_CurrentJob))
			{
				m_Status.setText(ResImg3D.MSG_CAPTURE_FAILED + ": " + m_NorreVia.getFailString(m_CurrentJob));
				m_NorreVia.removeFinishedJobs(new String[] { m_CurrentJob });
				m_Timer.stop();
				m_Progress.setValue(0);
				return;
			}
			String[] finished = m_NorreVia.getFinishedJobs();
			if (finished != null && Arrays.asList(finished).contains(m_CurrentJob))
			{
				if (fetchVolume(m_CurrentJob))
				{
					m_NorreVia.removeFinishedJobs(new String[] { m_CurrentJob });
					finish(IDOK);
				}
				return;
			}
			double[] progress = m_NorreVia.getProgressOfArtefactRemovalJob(new String[] { m_CurrentJob });
			if (progress != null && progress.length > 0)
				m_Progress.setValue((int) progress[0]);
			String[] waiting = m_NorreVia.getWaitingArtefactRemovalJobList();
			m_Status.setText(ResImg3D.L_ELIMINATE_ARTIFACTS + ": " + m_CurrentJob + (waiting != null ? " (" + waiting.length + ")" : ""));
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("CBCTCaptureDlg: polling the artefact removal failed", e);
			m_Status.setText(ResImg3D.MSG_CAPTURE_FAILED + ": " + e.getMessage());
		}
	}

	/** Value of a reconstruction parameter, matched without regard to case; def when missing. */
	private static double param(LinkedList<P3DParam> params, String name, double def)
	{
		for (P3DParam p : params)
			if (p.getName() != null && p.getName().equalsIgnoreCase(name))
			{
				try
				{
					return Double.parseDouble(p.getValue());
				}
				catch (NumberFormatException e)
				{
					return def;
				}
			}
		return def;
	}

	/**
	 * Fetches the reconstruction of the frame set and stores it as a volume image.
	 *
	 * @return false while the reconstruction is not ready
	 */
	private boolean fetchVolume(String id) throws Exception
	{
		LinkedList<P3DParam> params = m_NorreVia.getParams(id, false);
		short[] data = m_NorreVia.getData(id, false);
		if (params == null || data == null)
			return false;
		int sx = (int) param(params, "SizeX", 0), sy = (int) param(params, "SizeY", 0), sz = (int) param(params, "SizeZ", 0);
		if (sx <= 0 || sy <= 0 || sz <= 0 || (long) sx * sy * sz != data.length)
		{
			// Without sizes the volume is taken as a cube.
			sx = sy = sz = (int) Math.round(Math.cbrt(data.length));
			if ((long) sx * sy * sz != data.length)
				throw new IllegalStateException("reconstruction " + id + " has " + data.length + " voxels but no size");
		}
		ImageInfo info = new ImageInfo();
		info.setPatientID(m_Patient != null ? m_Patient.getPersonID() : 0);
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("raw");
		info.setBitDepth(12);
		info.setPixelSize((int) Math.round(1000 * param(params, "VoxelSize", 0.2)));
		info.setImageDate(RxTimeTools.getDateInt());
		info.setImageTime(RxTimeTools.getTimeInt());
		if (m_User != null)
			info.setUpdatedBy(m_User.getPersonID());
		CImage cimage = new CImage(info, new LinkedList<ImageParam>(), null);
		cimage.setRawImage(new RawImage(sx, sy, sz, data, null));
		cimage.replaceAttribute(RawImage.ATTR_SIZE_X, sx);
		cimage.replaceAttribute(RawImage.ATTR_SIZE_Y, sy);
		cimage.replaceAttribute(RawImage.ATTR_SIZE_Z, sz);
		ImageParam dataset = new ImageParam();
		dataset.setParamNumber(605);
		dataset.setStringValue(id);
		dataset.setStatus(CImage.STATUS_ACTIVE);
		cimage.addImageParam(dataset);
		// A volume made by artefact removal records the volume it was made from (attribute 8),
		// which keeps it from being processed again.
		ImageController ic = m_Module.getImageController();
		if (m_ArtefactElim && m_ArtefactCtrl != null && !m_ArtefactCtrl.reReconstruct() && ic != null && ic.getCImage() != null)
			cimage.replaceAttribute(8, ic.getCImage().getImageID());
		if (m_DicomFull && m_Worklist != null)
			PMDcmTools.addWorklistInfo(cimage, m_Worklist);
		CImage saved = m_Module.insertImage(cimage);
		m_SavedImages.add(saved != null ? saved : cimage);
		if (m_ArtefactCtrl != null)
			m_ArtefactCtrl.lookupTableChanged();
		return true;
	}

	private void finish(int returnValue)
	{
		if (m_Timer != null)
			m_Timer.stop();
		m_ReturnValue = returnValue;
		m_DialogClosed = true;
		dispose();
	}

	@Override
	protected void onCancel()
	{
		finish(m_SavedImages.isEmpty() ? IDCANCEL : IDOK);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	/**
	 * The overlay that shows a face scan taken with the volume on that volume: placed by the scan's
	 * offset (translation in millimetres) and rotated by the given Euler angles, fully opaque.
	 */
	public static Overlay createDefaultProfaceOverlay(int cbctImageId, int profaceImageId, int userId, Matrix4d offset, Vector3d eulerAngles)
	{
		Overlay overlay = new Overlay();
		overlay.setType(ImageController.OVERLAY_TYPE_PROFACE);
		overlay.setImageID(cbctImageId);
		overlay.setPfImageID(profaceImageId);
		overlay.setName(ResImg3D.L_USE_AS_PROFACE);
		overlay.setGeometryPath("");
		overlay.setTexturePath("");
		if (offset != null)
		{
			Vector3d t = new Vector3d();
			offset.get(t);
			overlay.setX(t.x);
			overlay.setY(t.y);
			overlay.setZ(t.z);
		}
		if (eulerAngles != null)
		{
			overlay.setRotX(eulerAngles.x);
			overlay.setRotY(eulerAngles.y);
			overlay.setRotZ(eulerAngles.z);
		}
		overlay.setColor(Color.WHITE.getRGB() & 0xFFFFFF);
		overlay.setTransparency(0.0);
		overlay.setEnabled(1);
		overlay.setUpdatedBy(userId);
		overlay.setUpdatedDate(RxTimeTools.getDateInt());
		overlay.setUpdatedTime(RxTimeTools.getTimeInt());
		return overlay;
	}
}
