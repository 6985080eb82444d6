/*
 * Makes a panoramic (SmartPan) image again from the frames of an earlier exposure kept on the
 * reconstruction PC: the frame set is queued for SmartPan reconstruction, the job is followed on
 * a background thread, and the finished panoramic image is stored as a new image of the patient
 * and shown in the 2D module. Progress and failures are reported in a small progress window.
 */
package torrotor.capture;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import norrevia.NorreVia;
import norrevia.P3DParam;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CPatient;

public class SmartPanRecoverer
{
	/** Polling interval and the longest wait for the reconstruction, in milliseconds. */
	private static final int POLL_MS = 1000;
	private static final long TIMEOUT_MS = 10 * 60 * 1000L;

	private final NorreVia m_NorreVia;
	private final IImagingServices m_ImagingServices;
	private final IImagingProxy m_ImagingProxy;
	private final Img3DModule m_Module;
	private final String m_Host;
	private final int m_Port;
	private final int m_DeviceID;

	public SmartPanRecoverer(NorreVia norreVia, IImagingServices imagingServices, IImagingProxy imagingProxy, Img3DModule module,
			String host, int port, int deviceID)
	{
		m_NorreVia = norreVia;
		m_ImagingServices = imagingServices;
		m_ImagingProxy = imagingProxy;
		m_Module = module;
		m_Host = host;
		m_Port = port;
		m_DeviceID = deviceID;
	}

	/**
	 * Starts the reconstruction of the frame set and returns; the rest runs on a background
	 * thread.
	 *
	 * @param userID the user recorded as the author of the new image
	 * @param pregnant whether the patient is pregnant (written to the log of the recovery)
	 */
	public void startRecovery(final String datasetID, final int userID, final CPatient patient, final boolean pregnant)
	{
		final ProgressMonitor pm = new ProgressMonitor(m_Module, ResImg3D.L_CAPTURE_CBCT, datasetID, 0, 100);
		pm.setMillisToDecideToPopup(0);
		pm.setMillisToPopup(0);
		new Thread(() -> {
			String error = null;
			try
			{
				RxLogWriter.LOG.info("SmartPanRecoverer: frame set " + datasetID + " on " + m_Host + ":" + m_Port + ", pregnant " + pregnant);
				if (m_NorreVia.addToArtefactRemovalQueue(datasetID, 0, true) != 0)
					throw new IllegalStateException(ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID);
				long end = System.currentTimeMillis() + TIMEOUT_MS;
				while (!contains(m_NorreVia.getFinishedJobs(), datasetID))
				{
					if (contains(m_NorreVia.getFailedJobs(), datasetID))
					{
						String why = m_NorreVia.getFailString(datasetID);
						m_NorreVia.removeFinishedJobs(new String[] { datasetID });
						throw new IllegalStateException(why);
					}
					if (pm.isCanceled() || System.currentTimeMillis() > end)
						return;
					double[] p = m_NorreVia.getProgressOfArtefactRemovalJob(new String[] { datasetID });
					if (p != null && p.length > 0)
						SwingUtilities.invokeLater(() -> pm.setProgress((int) Math.min(99, p[0])));
					Thread.sleep(POLL_MS);
				}
				CImage image = createPanImage(m_NorreVia.getParams(datasetID, true), m_NorreVia.getData(datasetID, true), patient, userID);
				m_NorreVia.removeFinishedJobs(new String[] { datasetID });
				image.getImageInfo().setImageFormat("png");
				CImage saved = ImageTools.insertImage(m_ImagingProxy, patient, null, image, image.getArrImage(), m_DeviceID, true);
				final CDecodedImage cdimage = new CDecodedImage(saved != null ? saved : image);
				SwingUtilities.invokeLater(() -> {
					LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
					list.add(cdimage);
					m_ImagingServices.insertCDImages(list, true);
				});
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.error("SmartPanRecoverer: recovery of " + datasetID + " failed", e);
				error = e.getMessage();
			}
			finally
			{
				final String msg = error;
				SwingUtilities.invokeLater(() -> {
					pm.close();
					if (msg != null)
						JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_CAPTURE_FAILED + "\n" + msg, ResImg3D.L_CAPTURE_CBCT,
								JOptionPane.ERROR_MESSAGE);
				});
			}
		}, "SmartPanRecovery").start();
	}

	private static boolean contains(String[] list, String id)
	{
		return list != null && Arrays.asList(list).contains(id);
	}

	private static double param(LinkedList<P3DParam> params, String name, double def)
	{
		if (params != null)
			for (P3DParam p : params)
				if (name.equalsIgnoreCase(p.getName()))
					try
					{
						return Double.parseDouble(p.getValue());
					}
					catch (NumberFormatException e)
					{
						return def;
					}
		return def;
	}

	/** The panoramic image (type 1) of the reconstructed pixels, as 16-bit PNG bytes. */
	static CImage createPanImage(LinkedList<P3DParam> params, short[] data, CPatient patient, int userID) throws Exception
	{
		if (data == null)
			throw new IllegalStateException("no image data");
		int w = (int) param(params, "Width", param(params, "SizeX", 0));
		int h = w > 0 ? data.length / w : 0;
		if (w <= 0 || h <= 0 || (long) w * h != data.length)
			throw new IllegalStateException("image size unknown");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = img.getRaster();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				r.setSample(x, y, 0, data[y * w + x] & 0xffff);
		ImageInfo info = new ImageInfo();
		info.setPatientID(patient != null ? patient.getPersonID() : 0);
		info.setImageType(1);
		info.setImageFormat("png");
		info.setBitDepth(ImageTools.getBitDepth(img));
		info.setPixelSize((int) Math.round(1000 * param(params, "PixelSize", 0.1)));
		info.setImageDate(RxTimeTools.getDateInt());
		info.setImageTime(RxTimeTools.getTimeInt());
		info.setUpdatedBy(userID);
		return new CImage(info, ImageTools.getImageAsByteArr(img, "png"));
	}
}
