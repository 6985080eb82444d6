/*
 * Settings of the viewer's capture-and-exit mode, read from the file a practice management
 * program hands over: format 0 is an INI file with [PATIENT] and [CAPTURE] sections, format 1 a
 * plain key=value list. Values are kept in a numbered parameter table (reconstruction PC host and
 * port, simulation volume, patient fields, result file) that the command line can override.
 */
package telravex.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.RxLogWriter;

import solmetra.types.CPatient;
import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

public class ViewerCaptureSettings
{
	/** Parameter numbers. */
	public static final int PARAM_RECO_HOST = 0;
	public static final int PARAM_RECO_PORT = 1;
	public static final int PARAM_SIMULATION_FILE = 2;
	public static final int PARAM_SMART_PAN = 3;
	public static final int PARAM_PATIENT_ID = 10;
	public static final int PARAM_FIRST_NAME = 11;
	public static final int PARAM_LAST_NAME = 12;
	public static final int PARAM_EXTERNAL_ID = 13;
	public static final int PARAM_BIRTH_DATE = 14;
	public static final int PARAM_GENDER = 15;
	public static final int PARAM_OUTPUT_FILE = 30;

	/** Formats of the settings file. */
	public static final int FORMAT_INI = 0;
	public static final int FORMAT_KEY_VALUE = 1;

	private static final int PARAM_COUNT = 40;

	/**
	 * Keys accepted in the settings file for each parameter; the first list is for format 0, the
	 * second for format 1.
	 */
	private static final Object[][] KEYS = {
		{ PARAM_RECO_HOST, new String[] { "RECO_HOST", "RECPC_IP" }, new String[] { "RecoHost", "RecPcIp" } },
		{ PARAM_RECO_PORT, new String[] { "RECO_PORT", "RECPC_PORT" }, new String[] { "RecoPort", "RecPcPort" } },
		{ PARAM_SIMULATION_FILE, new String[] { "SIMULATION_FILE" }, new String[] { "SimulationFile" } },
		{ PARAM_SMART_PAN, new String[] { "SMART_PAN" }, new String[] { "SmartPan" } },
		{ PARAM_PATIENT_ID, new String[] { "PATIENT_ID" }, new String[] { "PatientNumber" } },
		{ PARAM_FIRST_NAME, new String[] { "FIRST_NAME" }, new String[] { "FirstName", "PatientFirstName" } },
		{ PARAM_LAST_NAME, new String[] { "FAMILYNAME", "LAST_NAME" }, new String[] { "LastName", "PatientLastName" } },
		{ PARAM_EXTERNAL_ID, new String[] { "EXTERNAL_ID" }, new String[] { "PatientID" } },
		{ PARAM_BIRTH_DATE, new String[] { "DATE_OF_BIRTH", "BIRTHDATE" }, new String[] { "BirthDate", "PatientDOB" } },
		{ PARAM_GENDER, new String[] { "GENDER", "SEX" }, new String[] { "Gender", "PatientSex" } },
		{ PARAM_OUTPUT_FILE, new String[] { "OUTPUT_FILE", "RESULT_FILE" }, new String[] { "OutputFile" } },
	};

	private final String[] m_Params = new String[PARAM_COUNT];
	private boolean m_IsSimulation = false;
	private String m_FileName;

	/**
	 * Reads the settings file; unknown keys and section lines are skipped.
	 * @param format FORMAT_INI or FORMAT_KEY_VALUE
	 * @throws Exception when the file cannot be read or has no patient name or id
	 */
	public void read(int format, String fileName) throws Exception {
		m_FileName = fileName;
		List<String> lines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#") || line.startsWith("[") || eq <= 0)
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			int param = findParam(format, key);
			if (param >= 0)
				m_Params[param] = value;
		}
		if (isEmpty(PARAM_LAST_NAME) && isEmpty(PARAM_FIRST_NAME) && isEmpty(PARAM_EXTERNAL_ID))
			throw new Exception("No patient in capture settings file " + fileName);
		RxLogWriter.LOG.info("Capture settings read from " + fileName);
	}

	private static int findParam(int format, String key) {
		for (Object[] k : KEYS) {
			for (String name : (String[]) k[format == FORMAT_KEY_VALUE ? 2 : 1])
				if (name.equalsIgnoreCase(key))
					return (Integer) k[0];
		}
		return -1;
	}

	private boolean isEmpty(int param) {
		return m_Params[param] == null || m_Params[param].isEmpty();
	}

	/**
	 * Sets a parameter, replacing the value read from the file.
	 */
	public void updateParam(int param, String value) {
		m_Params[param] = value;
	}

	/**
	 * @return the parameter, or null when it is not set
	 */
	public String getParam(int param) {
		return m_Params[param];
	}

	/**
	 * @return the port of the reconstruction PC, or -1 when not set or not a number
	 */
	public int getRecoPort() {
		try {
			return Integer.parseInt(m_Params[PARAM_RECO_PORT]);
		} catch (Exception e) {
			return -1;
		}
	}

	public String getFileName() {
		return m_FileName;
	}

	public void setIsSimulation(boolean isSimulation) {
		m_IsSimulation = isSimulation;
	}

	public boolean isSimulation() {
		return m_IsSimulation;
	}

	/**
	 * @return a patient built from the patient parameters, or null when they name no patient
	 */
	public CPatient getCPatient() {
		if (isEmpty(PARAM_LAST_NAME) && isEmpty(PARAM_FIRST_NAME) && isEmpty(PARAM_EXTERNAL_ID))
			return null;
		Person person = new Person();
		person.setFirstName(isEmpty(PARAM_FIRST_NAME) ? "" : m_Params[PARAM_FIRST_NAME]);
		person.setLastName(isEmpty(PARAM_LAST_NAME) ? "" : m_Params[PARAM_LAST_NAME]);
		person.setExternalID(isEmpty(PARAM_EXTERNAL_ID) ? m_Params[PARAM_PATIENT_ID] : m_Params[PARAM_EXTERNAL_ID]);
		person.setGender(isEmpty(PARAM_GENDER) ? null : m_Params[PARAM_GENDER].substring(0, 1).toUpperCase());
		if (!isEmpty(PARAM_BIRTH_DATE)) {
			try {
				// Dates are given as YYYYMMDD, dashes and dots allowed.
				person.setDateOfBirth(Integer.parseInt(m_Params[PARAM_BIRTH_DATE].replaceAll("[-.]", "")));
			} catch (NumberFormatException e) {
				RxLogWriter.LOG.info("Capture settings: bad birth date " + m_Params[PARAM_BIRTH_DATE]);
			}
		}
		return new CPatient(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
	}
}
