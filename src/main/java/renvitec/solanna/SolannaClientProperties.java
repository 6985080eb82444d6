/*
 * Builds the JVM argument list for launching a separate client process by merging -D options from
 * a global setting with defaults chosen here. createVmParameters splits the global string into
 * parameters and, when local setting 562 holds a device id, adds sound and standalone flags. It
 * then drops every -D whose key this JVM already has as a system property and adds the log4j and
 * mode options, plus a dock name on macOS. One lazily created instance holds the low-latency flag,
 * which has to be set before createVmParameters is called to have any effect.
 */
package renvitec.solanna;

import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.util.ArrayList;
import java.util.List;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;
import ralradex.melmetra.LocalSetting;

/**
 * Helper for setting up System Properties and VM params used while
 * launching the Solanna Client.
 */
public class SolannaClientProperties  {

	protected static final String SOLANNA_STREAM_APPLICATION_LOG_PROPERTY = "solanna.log4j.configurationFile";
	protected static final String SOLANNA_MODE_PROPERTY = "solanna.mode";
	protected static final String SOLANNA_MODE_DEFAULT = "default";
	protected static final String SOLANNA_MODE_LOWLATENCY = "lowlatency";		
	protected static final String SOLANNA_SOUND_ENABLED_PROPERTY = "solanna.sound.enabled";
	protected static final String SOLANNA_STANDALONE_PROPERTY = "solanna.standalone";	

	protected final int DEVICE_ID_NONE = -1;

	private static SolannaClientProperties m_instance = null;
	/**
	 * synchronized keeps concurrent first calls from creating two instances.
	 */
	public static synchronized SolannaClientProperties getInstance(){
		if(m_instance == null) {
			m_instance = new SolannaClientProperties();
		}
		return m_instance;
	}

	private SolannaClientProperties() {
	}

	/**
	 * Read only by createVmParameters; while false, no mode option is added.
	 */
	private boolean m_lowLatencyDesired = false;
	
	protected void setLowLatencyDesired(boolean lowLatencyDesired) {
		m_lowLatencyDesired = lowLatencyDesired;
	}
	
	/** Returns VM parameter list to be used for launching the actual Solanna
	 * client process.
	 */

	public ArrayList<String> createVmParameters() {
		ArrayList<String> result = new ArrayList<String>();
		// The defaults are added before removeAlreadyDefinedParameters so that they are dropped
		// too when this JVM already defines them; the log4j and mode options come after it and are
		// never filtered.
		importGlobalClientVmParameters(result);
		if (isVisionManuallySelected()) {
			addSoundEnabledIfMissing(result);
			addStandaloneIfMissing(result);
		}
		removeAlreadyDefinedParameters(result);
		addSolannaLog4jProperty(result);
		setSolannaModePropertyIfNotDefined(result, m_lowLatencyDesired);
		if (RxTools.isMacOS())
			result.add("-Xdock:name=Solanna Vision");
		return result;		
	}

	/** Returns true if solanna.mode property is already defined
	 * through VM parameters or JVM system properties.
	 */
	public boolean isModePropertyExplicitlyDefined() {
		// Repeats the import and removal on a separate list, so the list being built in
		// createVmParameters is not consulted; it returns true if the property is set in this
		// process or if a remaining global parameter starts with -Dsolanna.mode.
		ArrayList<String> result = new ArrayList<String>();
		importGlobalClientVmParameters(result);
		removeAlreadyDefinedParameters(result);
		if (SystemProperty.getString(SOLANNA_MODE_PROPERTY, null) != null)
			return true;
		// This is a prefix match, so a longer key beginning with the same text also counts.
		if (result.stream().anyMatch(elem -> elem.startsWith("-D" + SOLANNA_MODE_PROPERTY))) {
			return true;
		}
		return false;		
	}

	/* ---------------------- Imported param utils --------------------------- */
	
	/** Imports normal -D format VM parameters from GlobalSettings
	 */
	private void importGlobalClientVmParameters(List<String> target) {
		String globalClientVmParameters = getGlobalClientVmParameters();
		if (globalClientVmParameters == null || globalClientVmParameters.isEmpty()) return;
		// Splits on single spaces only; the empty tokens between consecutive spaces are skipped.
		// For example, " -Da=1  -Db=2 " trims and splits to "-Da=1", "" and "-Db=2", which adds
		// two entries.
		String params[] = globalClientVmParameters.trim().split(" ");
		for (String param: params) {
			String trimParam = param.trim();
			if (!trimParam.isEmpty()) target.add(trimParam);
		}
	}

	/* ------------------------- Param utils -------------------------------- */

	/** Remove pre-defined JVM parameters.
	 */
	private void removeAlreadyDefinedParameters(List<String> parameters) {
		// Walking backwards keeps removal from shifting the entries that are still to be checked.
		for (int i = parameters.size() - 1; i >= 0; i--) {
			if (isParameterAlreadyDefined(parameters.get(i)))
				parameters.remove(i);
		}
	}

	/** Determines if the parameter is already defined as a local system property.
	 *  param format: -D<system-property-name>=<system-property-value>
	 */
	private boolean isParameterAlreadyDefined(String param) {
		if (!param.startsWith("-D")) return false;
		String keyValue = param.substring(2);
		// The limit of 2 keeps any later '=' in the value: "-Dk=a=b" gives key "k"; "-Dk" without
		// '=' returns false and is kept.
		String arr[] = keyValue.split("=", 2);
		if (arr.length != 2) return false;
		String key = arr[0];
		String localValue = System.getProperty(key, null);
		if (localValue != null) {
			RxLogWriter.LOG.info("System property is locally overridden: -D" + key + "=" + localValue);
			return true;
		} else {
			return false;
		}
	}
	
	/* ---------------------- Log4j property handling ------------------------ */
	
	private void addSolannaLog4jProperty(List<String> target) {
		String streamLogProperties = SystemProperty.getString(SOLANNA_STREAM_APPLICATION_LOG_PROPERTY, null);
		if (streamLogProperties != null) {
			target.add("-Dlog4j.configurationFile=" + streamLogProperties);
		}
	}

	/* ---------------------- Solanna mode property handling ----------------- */
	
	private void setSolannaModePropertyIfNotDefined(List<String> target, boolean lowLatencyDesired) {
		if (isModePropertyExplicitlyDefined()) {
			return;
		} else {
			// With no explicit definition and no low-latency request, nothing is added and the
			// client falls back to its own mode.
			if (lowLatencyDesired) {
				target.add("-D" + SOLANNA_MODE_PROPERTY + "=" + SOLANNA_MODE_LOWLATENCY);
			}
		}
	}
	
	/* ---------------------- Global client VM Parameters ------------------ */
	
	/** Returns global client VM parameters of type String
	 */
	private String getGlobalClientVmParameters() {
		// Returns an empty string when the setting or its value is missing, which the importer
		// treats like null.
		String result = "";
		GlobalSetting gs = RxSettings.getGlobalSetting(670);
		if (gs != null && gs.getStringValue() != null)
			result = gs.getStringValue();
		return result;
	}

	/* ---------------------- Other VM Parameter utils --------------------- */

	private void addSoundEnabledIfMissing(List<String> target) {
		// A prefix check, so a value the user gave, such as false, is kept instead of being
		// overridden.
		if (target.stream().anyMatch(elem -> elem.startsWith("-D" + SOLANNA_SOUND_ENABLED_PROPERTY)))
			return;
		target.add("-D" + SOLANNA_SOUND_ENABLED_PROPERTY + "=" + (Boolean.TRUE.toString()));
	}

	private void addStandaloneIfMissing(List<String> target) {
		if (target.stream().anyMatch(elem -> elem.startsWith("-D" + SOLANNA_STANDALONE_PROPERTY)))
			return;
		target.add("-D" + SOLANNA_STANDALONE_PROPERTY + "=" + (Boolean.TRUE.toString()));
	}
	
	private boolean isVisionManuallySelected() {
		LocalSetting setting = CLocalSettings.getSetting(562);
		// True only when the setting exists and its int value differs from DEVICE_ID_NONE (-1).
		return setting != null && setting.getIntValue() != DEVICE_ID_NONE;
	}
	
}
