/*
 * Client-side helpers for starting helper programs: finding a java executable that can run
 * 32-bit native libraries.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class RxClientTools
{
	/** macOS tool that lists the installed Java homes. */
	private static final String MAC_JAVA_HOME_TOOL = "/usr/libexec/java_home";

	/**
	 * A java executable able to run 32-bit code: the one shipped with the application or the
	 * running one if it is 32-bit; on macOS otherwise the 32-bit capable Java home the system
	 * reports.
	 * @return path of the java executable, or null if there is none
	 */
	public static String get32bitJavaCmd()
	{
		String cmd = RxTools.getCanonicalPathToJavaCmd(true);
		if (cmd != null || !RxTools.isMacOS() || !new File(MAC_JAVA_HOME_TOOL).canExecute())
			return cmd;
		try
		{
			Process p = new ProcessBuilder(MAC_JAVA_HOME_TOOL, "-d32").redirectErrorStream(true).start();
			String home;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				home = r.readLine();
			}
			if (!p.waitFor(10, TimeUnit.SECONDS))
				p.destroy();
			if (p.isAlive() || p.exitValue() != 0 || home == null)
				return null;
			File java = new File(home.trim(), "bin" + File.separator + "java");
			return java.canExecute() ? java.getPath() : null;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("RxClientTools: no 32-bit java: " + e);
			return null;
		}
	}
}
