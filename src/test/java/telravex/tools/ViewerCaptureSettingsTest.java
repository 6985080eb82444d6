/*
 * Starts RxViewer with capture command lines and reads the ViewerCaptureSettings it keeps in its
 * private m_capSettings field. Each test checks the patient, the reconstruction PC host and port,
 * and the output file, taken from an INI file or a -capDolphin file. The before and after methods
 * save and restore the uncaught-exception handlers and WindowGlue.app, and reset the viewer
 * property. That way each viewer built here leaves those globals as the test found them. The write
 * helper puts the input files into the temporary folder.
 */
package telravex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.imodule.IRxApplication;
import cyrerex.WindowGlue;
import ralradex.types.RxProperties;
import solmetra.types.CPatient;
import telravex.ui.RxViewer;

/**
 * The viewer's capture-and-exit mode as its command line starts it: a practice management program
 * hands over the patient and the reconstruction PC in an INI file (ini=) or a key=value file
 * (-capDolphin), and rechost=/recport= override the PC.
 */
public class ViewerCaptureSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Thread.UncaughtExceptionHandler defaultHandler, threadHandler;
	private IRxApplication glueApp;

	@Before
	public void keepHandlers() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		threadHandler = Thread.currentThread().getUncaughtExceptionHandler();
		glueApp = WindowGlue.app;
	}

	@After
	public void restoreGlobals() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		Thread.currentThread().setUncaughtExceptionHandler(threadHandler);
		// Reset to false rather than to a saved value, since keepHandlers does not read this
		// property.
		RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER, Boolean.FALSE);
		WindowGlue.app = glueApp;
	}

	@Test
	public void iniFileGivesThePatientAndTheCommandLineTheRecoPcPort() throws Exception {
		File ini = write("capture.ini", "[PATIENT]", "FIRST_NAME=Anna", "FAMILYNAME=Virtanen", "EXTERNAL_ID=P123",
				"DATE_OF_BIRTH=1980-05-17", "GENDER=female", "", "[CAPTURE]", "RECO_HOST=reco.local", "RECO_PORT=6000",
				"OUTPUT_FILE=result.txt");

		// The INI names port 6000 and recport=7000 on the command line wins, while the host, which
		// the command line does not give, still comes from the INI.
		ViewerCaptureSettings settings = captureSettings("ini=" + ini.getPath(), "recport=7000");

		CPatient patient = settings.getCPatient();
		assertEquals("Anna", patient.getFirstName());
		assertEquals("Virtanen", patient.getLastName());
		assertEquals("P123", patient.getExternalID());
		// The dashed birth date becomes an eight-digit yyyymmdd int, and GENDER=female becomes F.
		assertEquals(19800517, patient.getBirthDateAsInt());
		assertEquals("F", patient.getGender());
		assertEquals("reco.local", settings.getParam(ViewerCaptureSettings.PARAM_RECO_HOST));
		assertEquals(7000, settings.getRecoPort());
		assertEquals("result.txt", settings.getParam(ViewerCaptureSettings.PARAM_OUTPUT_FILE));
	}

	@Test
	public void dolphinFileTakesTheOutputFileAndDefaultRecoPcFromTheCommandLine() throws Exception {
		File in = write("dolphin.txt", "PatientFirstName=Anna", "PatientLastName=Virtanen", "PatientID=P123", "RecoHost=reco.local");
		File out = new File(tmp.getRoot(), "out.txt");

		// Both paths carry a leading dash, the input file first and the output file second.
		ViewerCaptureSettings settings = captureSettings("-capDolphin", "-" + in.getPath(), "-" + out.getPath());

		assertEquals("Virtanen", settings.getCPatient().getLastName());
		assertEquals("P123", settings.getCPatient().getExternalID());
		assertEquals(out.getPath(), settings.getParam(ViewerCaptureSettings.PARAM_OUTPUT_FILE));
		// Though the file has a RecoHost line, the host stays localhost and the port 5000.
		assertEquals("localhost", settings.getParam(ViewerCaptureSettings.PARAM_RECO_HOST));
		assertEquals(5000, settings.getRecoPort());
	}

	@Test
	public void fileWithoutAPatientLeavesTheViewerInNormalUse() throws Exception {
		File ini = write("capture.ini", "[CAPTURE]", "RECO_HOST=reco.local");

		// Null means no capture: an INI without a [PATIENT] section and a file that does not exist
		// both give null, and the constructor throws in neither case.
		assertNull(captureSettings("ini=" + ini.getPath()));
		assertNull(captureSettings("ini=" + new File(tmp.getRoot(), "missing.ini").getPath()));
	}

	private File write(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return f;
	}

	/** The settings the viewer reads from its command line, null when it does not capture. */
	private static ViewerCaptureSettings captureSettings(String... args) throws Exception {
		RxViewer viewer = new RxViewer(args);
		// Read by reflection, so renaming m_capSettings in RxViewer breaks these tests at run
		// time, not at compile time.
		Field field = RxViewer.class.getDeclaredField("m_capSettings");
		field.setAccessible(true);
		return (ViewerCaptureSettings) field.get(viewer);
	}
}
