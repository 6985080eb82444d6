/*
 * Drives ViewerCapturer.captureCBVT with settings read from a generated INI and checks the lines
 * it writes to the result file named by OUTPUT_FILE. The 3D imaging services are a
 * java.lang.reflect.Proxy that records each method name in calls. For insertImage it also keeps
 * and returns a copy of the image with id 42. Each test builds fresh settings with settings()
 * before capturing, because the result path is only known once that INI has been read.
 */
package telravex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.iclient.I3DImagingServices;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;
import valroro.service.DcmImage;

/**
 * The capture of the viewer's capture-and-exit mode (RxViewer.captureAndExit): through the 3D
 * imaging services from the reconstruction PC (its stand-in holds no frame sets) or from a
 * simulation volume, with the outcome written to the result file for the calling program.
 */
public class ViewerCapturerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Names of the 3D service calls made, and the image inserted. */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Set by the proxy on insertImage and read after the capture to build the expected IMAGE_ID
	 * line.
	 */
	private CImage inserted;

	@Test
	public void captureWithoutFrameSetsOnTheRecoPcReportsNoData() throws Exception {
		ViewerCaptureSettings settings = settings();

		// No simulation flag is set here, and the capture ends with STATUS=NO_DATA without any
		// call on the services.
		new ViewerCapturer(services(), null).captureCBVT(settings);

		assertEquals(Arrays.asList("STATUS=NO_DATA"), result(settings));
		assertTrue(calls.toString(), calls.isEmpty());
	}

	@Test
	public void simulationFileIsInsertedShownAndReported() throws Exception {
		ViewerCaptureSettings settings = settings();
		File volume = new File(tmp.getRoot(), "db_image_vol0.dcm");
		ImageInfo info = new ImageInfo();
		info.setImageType(3);
		info.setImageFormat("png");
		CDecodedImage image = new CDecodedImage(new CImage(info, null));
		image.setImage(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY));
		DcmImage.saveImage("AE", new CPatient(new Person(), null), image, false, false, null, volume.getPath(), null, false, false, 1,
				false, null, null, 0);
		settings.setIsSimulation(true);
		// The flag and the volume path are set directly on settings already read from the INI.
		settings.updateParam(ViewerCaptureSettings.PARAM_SIMULATION_FILE, volume.getPath());

		new ViewerCapturer(services(), null).captureCBVT(settings);

		// insertImage comes before setCImage, and no other service method is called.
		assertEquals(Arrays.asList("insertImage", "setCImage"), calls);
		assertEquals(Arrays.asList("STATUS=OK", "IMAGE_ID=" + inserted.getImageID()), result(settings));
	}

	@Test
	public void captureWithoutThe3dServicesReportsAFailure() throws Exception {
		ViewerCaptureSettings settings = settings();

		// With no services at all the capture does not throw; it writes STATUS=FAILED to the
		// result file.
		new ViewerCapturer(null, null).captureCBVT(settings);

		assertEquals(Arrays.asList("STATUS=FAILED"), result(settings));
	}

	private ViewerCaptureSettings settings() throws Exception {
		File ini = new File(tmp.getRoot(), "capture.ini");
		// The host and port point at the local machine on 5000, and the result file sits in this
		// test's temporary folder, so each test reads only its own outcome.
		Files.write(ini.toPath(), Arrays.asList("[PATIENT]", "FAMILYNAME=Virtanen", "[CAPTURE]", "RECO_HOST=127.0.0.1",
				"RECO_PORT=5000", "OUTPUT_FILE=" + new File(tmp.getRoot(), "result.txt").getPath()), StandardCharsets.UTF_8);
		ViewerCaptureSettings settings = new ViewerCaptureSettings();
		settings.read(ViewerCaptureSettings.FORMAT_INI, ini.getPath());
		return settings;
	}

	private static List<String> result(ViewerCaptureSettings settings) throws Exception {
		return Files.readAllLines(new File(settings.getParam(ViewerCaptureSettings.PARAM_OUTPUT_FILE)).toPath(), StandardCharsets.UTF_8);
	}

	/** 3D imaging services that record the calls; insertImage gives the image id 42. */
	private I3DImagingServices services() {
		return (I3DImagingServices) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { I3DImagingServices.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					if (method.getName().equals("insertImage")) {
						inserted = new CImage((CImage) args[0]);
						inserted.getImageInfo().setImageID(42);
						return inserted;
					}
					// Every other call answers false when the method returns boolean, and null
					// otherwise.
					return method.getReturnType() == boolean.class ? false : null;
				});
	}
}
