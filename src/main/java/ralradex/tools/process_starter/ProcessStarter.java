/*
 * Launches a helper JAR in a separate JVM on a background thread and reports start failures
 * through a listener. Subclasses set the JAR name, search directories, VM parameters and
 * environment variables, then call start. start resolves the JAR and builds the java command line
 * from the filtered VM parameters, -jar and the subclass arguments. It then starts the process
 * with output and error sent to this process's console. Every VM parameter passes the same filter,
 * so only -D and -X options reach the child.
 */
package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.tools.CommandLine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * Abstract base class for helper applications launched by Romexis.
 */
public abstract class ProcessStarter {

  // Callbacks for process start and end events.
  public interface Listener {

    // Process has started and application is ready to receive data.
    void startComplete(ProcessStarter ps);

    // Process has failed to start.
    void startFailed(ProcessStarter ps, Exception e);

    /**
     * Process has terminated normally or abnormally
     *
     * @param rc Exit code
     */
    void processEnded(ProcessStarter ps, int rc);

  }

  /**
   * Set once; startFailed is called on it from the starter thread, not the caller's.
   */
  protected final Listener m_listener;
  protected String m_jarFileName = null;

  /**
   * Null until set; null and empty both mean no extra VM parameters, and only entries that passed
   * isAllowedVmParameter are stored.
   */
  protected List<String> m_vmParameters = null;
  public static final int WAIT_BEFORE_CONNECT_MS = 500;  // Wait time before trying to connect to external process

  /**
   * Tried in list order by findJarFile after the working directory; the first match wins.
   */
  protected List<Path> m_jarSearchPaths = new ArrayList<>();
  protected Map<String, String> m_environmentVariables = new HashMap<>();
  private Process m_process = null;
  public static final String VM_PARAMETER_D = "-D";
  public static final String VM_PARAMETER_X = "-X";

  /**
   * Constructor
   *
   * @param listener    Object that is notified when the process start succeeded/failed
   */
  public ProcessStarter(Listener listener) {
    m_listener = listener;
  }

  protected void setJarFileName(String jarFileName) {
    m_jarFileName = jarFileName;
  }

  protected void setJarSearchPaths(List<Path> paths) {
    m_jarSearchPaths = paths;
  }

  /**
   * Null leaves no VM parameters; otherwise the list is replaced by a filtered copy, so entries
   * added earlier through addVMParameter are dropped.
   */
  protected void setVmParameters(ArrayList<String> vmParameters) {
    ArrayList<String> prunedVmParameters = pruneVmParameters(vmParameters);
    m_vmParameters = prunedVmParameters;

  }

  /**
   * Creates the list on first use so parameters can be added without setVmParameters; rejected
   * entries are logged and skipped.
   */
  protected void addVMParameter(String param) {
    if (m_vmParameters == null) {
      m_vmParameters = new ArrayList<>();
    }
    if (isAllowedVmParameter(param)) {
      m_vmParameters.add(param);
    }
  }

  protected void setEnvironmentVariables(Map<String, String> map) {
    m_environmentVariables = map;
  }

  /**
   * Starts external process in asynchronous thread.
   * Calls listener callback method in case of failure.
   */
  protected void start(CommandLine commandLine) {
    // Resolution, command building and process creation all run here, so start returns at once and
    // errors reach the caller only through the listener.
    Thread starterThread = new Thread("ProcessStarter " + m_jarFileName) {
      @Override
      public void run() {
            try {

                // A missing name is reported through startFailed, just like a JAR that cannot be
                // found.
                if ((m_jarFileName == null) || (m_jarFileName.isEmpty())) {
                    throw new IllegalStateException("JAR file name not specified");
                }
                // Build command line string
                List<String> cmdLine = new ArrayList<>();
                final String jarFile = findJarFile(m_jarFileName);

                cmdLine.add(determineJavaCmd());
                // Fixed heap limit placed before the configured VM parameters, for example java
                // -Xmx2000m -Dkey=v -jar /abs/App.jar followed by the subclass arguments.
                cmdLine.add("-Xmx2000m");

                // Add the VM parameters
                if (m_vmParameters != null && m_vmParameters.size() > 0) {
                    cmdLine.addAll(m_vmParameters);
                }
                // For running external JARs add these
                cmdLine.add("-jar");
                cmdLine.add(jarFile);

                if (commandLine != null) {
                    cmdLine.addAll(commandLine.toCommandLine());
                }

                RxLogWriter.LOG.debug("ProcessStarter: " + cmdLine);

                try {
                    ProcessBuilder processBuilder = new ProcessBuilder(cmdLine);
                    // Redirect the output of the process to parent process.
                    processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                    processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

                    // The builder's environment starts as a copy of this process's environment, so
                    // injected entries add to or override inherited variables.
                    if (!m_environmentVariables.isEmpty()) {
                        injectEnvironmentVariables(processBuilder.environment(), m_environmentVariables);
                    }

                    m_process = processBuilder.start();

                } catch (IOException e) {
                    RxLogWriter.LOG.catching(e);
                }

            } catch (IOException | IllegalStateException e) {

                m_listener.startFailed(ProcessStarter.this, e);
            }
      }
    };
    starterThread.start();

  }

  /**
   * Copies only the bytes each stream reports as available at the moment of the call to this
   * process's standard output and error, without waiting for more.
   */
  protected void dumpOutputStreams(final Process process) throws IOException {
    RxLogWriter.LOG.debug("Output streams of closed client process:");
    RxLogWriter.LOG.debug("========================================");
    int blen = process.getInputStream().available();
    if (blen > 0) {
      byte[] buf = new byte[blen];
      process.getInputStream().read(buf);
      System.out.write(buf);
    }
    blen = process.getErrorStream().available();
    if (blen > 0) {
      byte[] buf = new byte[blen];
      process.getErrorStream().read(buf);
      System.err.write(buf);
    }
    RxLogWriter.LOG.debug("========================================");
  }

  /**
   * Prefers the java path from RxTools; when that is null it falls back to plain java, looked up
   * on the system PATH.
   */
  private String determineJavaCmd() {
    String embeddedJava = RxTools.getCanonicalPathToJavaCmd();
    if (embeddedJava != null) {
      return embeddedJava;
    } else {
      return "java";
    }
  }

  /**
   * Find JAR file from current directory or one of the path candidates
   * If found, return absolute path name of the JAR file.
   * If not, throw IO exception.
   *
   * @param jarFileName Name of the JAR file
   * @return Absolute path name of the JAR file
   */
  protected String findJarFile(String jarFileName) throws IOException {
    // A relative name resolves against the working directory. Example: with App.jar absent there
    // and search paths a and b, a/App.jar is tried, then b/App.jar; if neither exists as a
    // non-directory, the exception names the working-directory path.
    File f = new File(jarFileName);
    if (!f.exists() || f.isDirectory()) {
      for (Path p : m_jarSearchPaths) {
        File candidate = p.resolve(jarFileName).toFile();
        if (candidate.exists() && !candidate.isDirectory()) {
          return candidate.getAbsolutePath();
        }
      }
      throw new IOException("File not found: " + f.getAbsolutePath()); // Throw if file not found in any search path
    }

    return f.getAbsolutePath();       // Found from current directory
  }

  protected void injectEnvironmentVariables(Map<String, String> environment, Map<String, String> variables) {
    // Each variable and its value are written to the debug log before being put.
    for (String key : variables.keySet()) {
      RxLogWriter.LOG.debug("Inject env: " + key + "=" + variables.get(key));
      environment.put(key, variables.get(key));
    }
  }

  /**
   * Helper method to prune the VM parameter list when setting them.
   * @param source VM parameter list
   * @return Parameter list after pruning invalid VM parameters
   */
  protected ArrayList<String> pruneVmParameters(ArrayList<String> source) {
    if (source == null) {
      return null;
    }
    ArrayList<String> result = new ArrayList<>();
    for (String elem : source) {
      if (isAllowedVmParameter(elem)) {
        result.add(elem);
      }
    }
    return result;
  }

  /**
   * Helper method to check that a VM parameter is valid (only -D and -X parameters allowed).
   *
   * @param param VM parameter
   * @return true of VM parameter is valid
   */
  protected boolean isAllowedVmParameter(String param) {
    if (param == null || param.isEmpty()) {
      return false;
    }

    // Only D and X parameters are allowed
    if ((param.startsWith(VM_PARAMETER_D)) || (param.startsWith(VM_PARAMETER_X))) {
      // Rejects a bare prefix: -D or -X alone is refused, while -Dname=value or -Xss4m is kept.
      // Matching is case-sensitive, so -d is refused.
      if (param.length()>2) {
        return true;
      }
    }

    RxLogWriter.LOG.warn("Invalid VM parameter for process start, ignoring: " + param);
    return false;
  }
}
