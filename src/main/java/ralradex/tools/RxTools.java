/*
 * Facts about the machine and installation the client runs on: the operating system, the
 * workstation's name, address and MAC, where the application and its config files lie, which
 * java to start child processes with, and where the log goes. Also installs the handlers for
 * uncaught exceptions and the security manager RMI class loading wants. RxLogWriter calls
 * getClientName and isMacOS while its logger is still being built, so those two never log.
 */
package ralradex.tools;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Permission;
import java.util.Collections;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

public class RxTools
{
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	/** True while an uncaught-exception message is on screen, so errors do not pile up dialogs. */
	private static volatile boolean m_bShowingError = false;

	private RxTools()
	{
	}

	private static void log(String msg)
	{
		if (RxLogWriter.LOG != null)
			RxLogWriter.LOG.debug(msg);
	}

	public static boolean isMacOS()
	{
		return OS_NAME.startsWith("mac") || OS_NAME.contains("darwin");
	}

	public static boolean isWindowsOS()
	{
		return OS_NAME.startsWith("windows");
	}

	/**
	 * True when this is a 64-bit java running on Windows.
	 */
	public static boolean is64bitWindowsProcess()
	{
		String model = System.getProperty("sun.arch.data.model", "");
		return isWindowsOS() && (model.equals("64") || System.getProperty("os.arch", "").contains("64"));
	}

	/**
	 * Name of this computer: COMPUTERNAME on Windows, otherwise the local host name (or HOSTNAME).
	 * Falls back to "localhost".
	 */
	public static String getClientName()
	{
		String name = isWindowsOS() ? System.getenv("COMPUTERNAME") : null;
		if (name == null || name.isEmpty())
		{
			try
			{
				name = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				name = System.getenv("HOSTNAME");
			}
		}
		return (name == null || name.isEmpty()) ? "localhost" : name;
	}

	/**
	 * The workstation name the client registers with: the workstationName system property when
	 * given, else the computer name.
	 */
	public static String getWorkstationName()
	{
		String ws = System.getProperty("workstationName");
		return (ws == null || ws.isEmpty()) ? getClientName() : ws;
	}

	/**
	 * Fully qualified name of the local host, or the computer name when it cannot be resolved.
	 */
	public static String getHostName()
	{
		try
		{
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			if (host != null && !host.isEmpty())
				return host;
		}
		catch (Exception e)
		{
			log("RxTools: local host not resolved: " + e);
		}
		return getClientName();
	}

	/**
	 * The IPv4 address of the first interface that is up and not a loopback, or null.
	 */
	private static InetAddress getClientAddress()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
				{
					if (a instanceof Inet4Address && !a.isLoopbackAddress())
						return a;
				}
			}
		}
		catch (Exception e)
		{
			log("RxTools: network interfaces not readable: " + e);
		}
		return null;
	}

	/**
	 * The client's IP address as text, or the local host's address when no outward interface is
	 * up; null when neither is known.
	 */
	public static String getClientIP()
	{
		InetAddress a = getClientAddress();
		if (a != null)
			return a.getHostAddress();
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			log("RxTools: client address not known: " + e);
			return null;
		}
	}

	/**
	 * MAC address of the interface that carries the client's IP, as "00-1A-2B-3C-4D-5E"; null
	 * when it cannot be read.
	 */
	public static String getClientMacAddress()
	{
		try
		{
			InetAddress a = getClientAddress();
			NetworkInterface ni = a == null ? null : NetworkInterface.getByInetAddress(a);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null || mac.length == 0)
				return null;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++)
				sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
			return sb.toString();
		}
		catch (Exception e)
		{
			log("RxTools: MAC address not readable: " + e);
			return null;
		}
	}

	/**
	 * Folder the application runs from: the folder of its jar, or the class folder when run
	 * from classes. Null if it cannot be told.
	 */
	public static String locateApplicationPath()
	{
		try
		{
			File f = new File(RxTools.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return (f.isFile() ? f.getParentFile() : f).getAbsolutePath();
		}
		catch (Exception e)
		{
			log("RxTools: application path not known: " + e);
			return null;
		}
	}

	/**
	 * True when the application runs from a medium it cannot write, such as a CD.
	 */
	public static boolean isRunningFromCD()
	{
		String app = locateApplicationPath();
		return app != null && new File(app).exists() && !new File(app).canWrite();
	}

	/**
	 * Finds relPath in the application folder, its parent folders (up to three levels) or the
	 * working folder; a folder that holds jarName is preferred. When the file is found nowhere,
	 * returns it under the working folder, so the caller can report the missing path.
	 */
	public static File locateConfigFile(String relPath, String jarName)
	{
		File firstFound = null;
		String app = locateApplicationPath();
		File dir = app == null ? null : new File(app);
		for (int i = 0; dir != null && i < 4; i++, dir = dir.getParentFile())
		{
			File f = new File(dir, relPath);
			if (f.exists())
			{
				if (jarName != null && new File(dir, jarName).exists())
					return f;
				if (firstFound == null)
					firstFound = f;
			}
		}
		if (firstFound != null)
			return firstFound;
		return new File(relPath).getAbsoluteFile();
	}

	/**
	 * Finds a file of the client installation: relative to the application folder, its parent
	 * or the working folder. An absolute path is taken as it is.
	 * @return the existing file, or null
	 */
	public static File findClientFile(String path)
	{
		File f = new File(path);
		if (f.isAbsolute())
			return f.exists() ? f : null;
		String app = locateApplicationPath();
		if (app != null)
		{
			File dir = new File(app);
			for (int i = 0; dir != null && i < 2; i++, dir = dir.getParentFile())
			{
				f = new File(dir, path);
				if (f.exists())
					return f;
			}
		}
		f = new File(path).getAbsoluteFile();
		return f.exists() ? f : null;
	}

	/**
	 * Finds a file of the server installation as findClientFile does; when it is not there,
	 * returns where it belongs under the application folder, so it can be created.
	 */
	public static File findServerFile(String path)
	{
		File f = findClientFile(path);
		if (f != null)
			return f;
		String app = locateApplicationPath();
		return app == null ? new File(path).getAbsoluteFile() : new File(app, path);
	}

	/**
	 * The java executable of the running JVM.
	 */
	public static String getCanonicalPathToJavaCmd()
	{
		return getCanonicalPathToJavaCmd(false);
	}

	/**
	 * A java executable: with b32bit, a 32-bit java shipped with the application ("jre32" beside
	 * it) or the running one if it is 32-bit; otherwise the running JVM's java.
	 * @return its canonical path, or null when there is none
	 */
	public static String getCanonicalPathToJavaCmd(boolean b32bit)
	{
		String exe = isWindowsOS() ? "java.exe" : "java";
		File java = null;
		if (b32bit)
		{
			String app = locateApplicationPath();
			File bundled = app == null ? null : new File(app, "jre32" + File.separator + "bin" + File.separator + exe);
			if (bundled != null && bundled.isFile())
				java = bundled;
			else if ("32".equals(System.getProperty("sun.arch.data.model")))
				java = new File(System.getProperty("java.home"), "bin" + File.separator + exe);
		}
		else
		{
			java = new File(System.getProperty("java.home"), "bin" + File.separator + exe);
		}
		if (java == null || !java.isFile())
			return null;
		try
		{
			return java.getCanonicalPath();
		}
		catch (Exception e)
		{
			return java.getAbsolutePath();
		}
	}

	/**
	 * The file the log is written to, from the first file appender of the log configuration;
	 * null when the log goes to the console only.
	 */
	public static String getLoggerFilePath()
	{
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Map<String, Appender> apps = ctx.getConfiguration().getAppenders();
		for (Appender ap : apps.values())
		{
			if (ap instanceof RollingFileAppender)
				return ((RollingFileAppender) ap).getFileName();
			if (ap instanceof FileAppender)
				return ((FileAppender) ap).getFileName();
		}
		return null;
	}

	/**
	 * Installs a security manager that grants every permission, which RMI needs before it loads
	 * classes from a server. Where the JVM forbids installing one, this is only logged.
	 */
	@SuppressWarnings("removal")
	public static void installSecurityManager()
	{
		try
		{
			if (System.getSecurityManager() == null)
			{
				System.setSecurityManager(new SecurityManager()
				{
					@Override
					public void checkPermission(Permission perm)
					{
					}

					@Override
					public void checkPermission(Permission perm, Object context)
					{
					}
				});
			}
		}
		catch (UnsupportedOperationException | SecurityException e)
		{
			log("RxTools: security manager not installed: " + e);
		}
	}

	private static Thread.UncaughtExceptionHandler createHandler(final boolean bShowMessage)
	{
		return (thread, ex) -> {
			if (RxLogWriter.LOG != null)
				RxLogWriter.LOG.error("Uncaught exception in thread " + thread.getName(), ex);
			else
				ex.printStackTrace();
			if (bShowMessage && !java.awt.GraphicsEnvironment.isHeadless() && !m_bShowingError)
			{
				m_bShowingError = true;
				SwingUtilities.invokeLater(() -> {
					try
					{
						JOptionPane.showMessageDialog(null, String.valueOf(ex), "Error", JOptionPane.ERROR_MESSAGE);
					}
					finally
					{
						m_bShowingError = false;
					}
				});
			}
		};
	}

	/**
	 * Sets the handler for exceptions that no thread catches: it logs them and, with
	 * bShowMessage, also shows the error to the user.
	 */
	public static void setDefaultUncatchedExpHandler(boolean bShowMessage)
	{
		Thread.setDefaultUncaughtExceptionHandler(createHandler(bShowMessage));
	}

	/**
	 * Sets the same kind of handler on one thread.
	 */
	public static void setUncatchedExpHandler(Thread thread, boolean bShowMessage)
	{
		thread.setUncaughtExceptionHandler(createHandler(bShowMessage));
	}
}
