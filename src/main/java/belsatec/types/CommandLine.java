/*
 * Builds the command lines that start external programs (launch targets) for a patient's image.
 * In the target's argument template %F and %L stand for first and last name, %P and %E for the
 * patient number and external ID, %I and %O for the exported file and %X for further files;
 * double quotes keep an argument with spaces together.
 */
package belsatec.types;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solmetra.types.CPatient;

public class CommandLine {

	/** A quoted run or a run without white space. */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private CommandLine() {
	}

	/**
	 * Splits a launch target's path into the program and any arguments it carries. A path that
	 * names an existing file is kept whole, even with spaces in it.
	 */
	public static List<String> formatLaunchCommand(String launchCommand) {
		List<String> result = new LinkedList<>();
		if (launchCommand == null || launchCommand.trim().isEmpty())
			return result;
		String cmd = launchCommand.trim();
		if (new File(cmd).exists()) {
			result.add(cmd);
			return result;
		}
		result.addAll(tokenize(cmd));
		return result;
	}

	/**
	 * The arguments from the template, with the placeholders replaced. When the template has no
	 * file placeholder, the file is added as the last argument; further files not placed by %X
	 * follow it.
	 *
	 * @param template   argument template of the launch target; may be null
	 * @param patient    the patient the program is started for; may be null
	 * @param fileName   the exported file
	 * @param extraFiles further exported files; may be null
	 */
	public static LinkedList<String> formatCommandLineAsList(String template, CPatient patient, String fileName,
			LinkedList<String> extraFiles) {
		LinkedList<String> result = new LinkedList<>();
		boolean fileUsed = false, extrasUsed = false;
		for (String token : tokenize(template != null ? template : "")) {
			if (token.equals("%X")) {
				if (extraFiles != null)
					result.addAll(extraFiles);
				extrasUsed = true;
				continue;
			}
			if (token.contains("%I") || token.contains("%O"))
				fileUsed = true;
			String file = fileName != null ? fileName : "";
			token = token.replace("%I", file).replace("%O", file);
			if (patient != null) {
				token = token.replace("%F", nz(patient.getFirstName())).replace("%L", nz(patient.getLastName()))
						.replace("%P", Integer.toString(patient.getPersonID()))
						.replace("%E", nz(patient.getExternalID()));
			}
			result.add(token);
		}
		if (!fileUsed && fileName != null && !fileName.isEmpty())
			result.add(fileName);
		if (!extrasUsed && extraFiles != null)
			result.addAll(extraFiles);
		return result;
	}

	private static String nz(String s) {
		return s != null ? s.trim() : "";
	}

	private static List<String> tokenize(String s) {
		List<String> tokens = new LinkedList<>();
		Matcher m = TOKEN.matcher(s);
		while (m.find())
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
		return tokens;
	}
}
