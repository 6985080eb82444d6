/*
 * Finds the plate scanner program on a Windows workstation, for starting it as a process: it is
 * looked for in the program folders (Program Files and Program Files (x86)) and their vendor
 * subfolders.
 */
package renvitec.pspcapture;

import java.io.File;

public class ProScannerProcessLauncher {

	/** The scanner program's executable. */
	static final String SCANNER_PROGRAM = "ProScannerApp.exe";

	private ProScannerProcessLauncher() {
	}

	/**
	 * @return the folder holding the scanner program, or null when it is not installed
	 */
	public static String getProScannerInstallationLocationWin() {
		for (String env : new String[] { "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432" }) {
			String root = System.getenv(env);
			if (root == null) {
				continue;
			}
			File found = find(new File(root), 2);
			if (found != null) {
				return found.getAbsolutePath();
			}
		}
		return null;
	}

	/** The folder below dir, at most depth levels down, that holds the program. */
	private static File find(File dir, int depth) {
		if (new File(dir, SCANNER_PROGRAM).isFile()) {
			return dir;
		}
		File[] subs = depth > 0 ? dir.listFiles(File::isDirectory) : null;
		if (subs != null) {
			for (File sub : subs) {
				File found = find(sub, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
