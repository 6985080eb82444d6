/*
 * Runs the capture of the viewer's capture-and-exit mode through the 3D imaging services: a
 * simulation volume is loaded from file, otherwise the newest frame set of the reconstruction PC
 * is reconstructed (a SmartPan through the 2D services when asked). The outcome is written as
 * key=value lines to the result file named in the settings, for the program that started the
 * capture.
 */
package telravex.tools;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import norrevia.NorreVia;

import ralradex.melmetra.LocalSetting;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import valroro.service.DcmImage;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;

public class ViewerCapturer
{
	/** Local setting that holds the reconstruction PC's host (text) and port (number). */
	private static final int LS_RECO_PC = 1;

	private final I3DImagingServices m_3DServices;
	private final IImagingServices m_2DServices;

	public ViewerCapturer(I3DImagingServices i3d, IImagingServices i2d) {
		m_3DServices = i3d;
		m_2DServices = i2d;
	}

	/**
	 * Captures as the settings say and writes the result file. Returns when the capture has been
	 * handed to the imaging services.
	 */
	public void captureCBVT(ViewerCaptureSettings settings) {
		String status;
		int imageId = -1;
		try {
			if (m_3DServices == null)
				throw new Exception("3D imaging services not available");
			String host = settings.getParam(ViewerCaptureSettings.PARAM_RECO_HOST);
			int port = settings.getRecoPort();
			LocalSetting ls = new LocalSetting();
			ls.setSKey(LS_RECO_PC);
			ls.setStringValue(host);
			ls.setIntValue(port);
			CLocalSettings.replaceSetting(ls);

			if (settings.isSimulation()) {
				String path = settings.getParam(ViewerCaptureSettings.PARAM_SIMULATION_FILE);
				RxLogWriter.LOG.info("ViewerCapturer: simulation volume " + path);
				DcmImage dcmImage = new DcmImage(false);
				dcmImage.loadFile(new File(path));
				CImage saved = m_3DServices.insertImage(dcmImage.getCDImage().getCImage());
				m_3DServices.setCImage(saved, false);
				imageId = saved.getImageID();
				status = "OK";
			} else {
				String[] frameSets = new NorreVia(null, host, port).getFrameSetList(host, port, false);
				if (frameSets == null || frameSets.length == 0) {
					status = "NO_DATA";
				} else if ("1".equals(settings.getParam(ViewerCaptureSettings.PARAM_SMART_PAN)) && m_2DServices != null) {
					m_3DServices.reconstructSmartPan(m_2DServices);
					status = "OK";
				} else {
					m_3DServices.reconstructVolume();
					status = "OK";
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("ViewerCapturer: capture failed", e);
			status = "FAILED";
		}
		RxLogWriter.LOG.info("ViewerCapturer: capture status " + status);
		writeResult(settings.getParam(ViewerCaptureSettings.PARAM_OUTPUT_FILE), status, imageId);
	}

	private static void writeResult(String outputFile, String status, int imageId) {
		if (outputFile == null || outputFile.isEmpty())
			return;
		try (PrintWriter w = new PrintWriter(new File(outputFile), StandardCharsets.UTF_8.name())) {
			w.println("STATUS=" + status);
			if (imageId > 0)
				w.println("IMAGE_ID=" + imageId);
		} catch (Exception e) {
			RxLogWriter.LOG.error("ViewerCapturer: cannot write " + outputFile, e);
		}
	}
}
