/*
 * Launches the stream viewer JAR as a child process for a given stream source. The constructor
 * fixes the JAR name, taken from a system property or a default, and two relative search
 * directories; setConfig supplies VM parameters plus window and port options. start turns the
 * source's stream and snapshot URLs and the config into arguments. It then adds the libVLC
 * directory to java.library.path, sets VLC_PLUGIN_PATH where needed and hands off to the
 * base-class launch.
 */
package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

public class StreamAppStarter extends ProcessStarter {

  public static final String SOLANNA_STREAM_APPLICATION_JAR_PROPERTY = "solanna.jar";
  public static final String DEFAULT_SOLANNA_JAR = "SolannaStreamApp.jar";
  public static final String VLC_PLUGIN_PATH = "VLC_PLUGIN_PATH";
  private static final String DEFAULT_VLC_PLUGIN_PATH_MAC_OS = "libvlc/plugins";
  private static final String DEV_ENV_VLC_PLUGIN_PATH_MAC_OS = "../native_lib/libvlc_mac_os/plugins";
  private static final String DEFAULT_LIBVLC_PATH_MAC_OS = "libvlc/lib";
  private static final String DEV_ENV_LIBVLC_PATH_MAC_OS = "../native_lib/libvlc_mac_os/lib";
  private static final String DEFAULT_LIBVLC_PATH_WIN = "libvlc";
  private static final String DEV_ENV_LIBVLC_PATH_WIN = "../native_lib/libvlc_win";

  protected Config m_config = null;

  /**
   * Plain mutable settings; a port of zero keeps that option off the command line.
   */
  public static class Config {
    public ArrayList<String> vmParameters = null;
    public boolean showWindow = true;
    public int port = 0;
    public int selfCheckPort = 0;
  }

  public StreamAppStarter(Listener listener) {
    super(listener);
    setJarSearchPaths(Arrays.asList(
        // From dev-home, Solanna directory
        Paths.get("../submodules/solanna-cam-java/solanna-cam-java-streamapp/build/libs"),

        // From production environment, default installation folder
        Paths.get("../Vendor/Romexis_install/client")
    ));
    String jarFile = SystemProperty.getString(SOLANNA_STREAM_APPLICATION_JAR_PROPERTY, DEFAULT_SOLANNA_JAR);
    setJarFileName(jarFile);

    m_config = new Config();
  }

  /**
   * Config must not be null. Replaces the VM parameters with a filtered copy, so call it before
   * start, which appends its library path entry afterwards.
   */
  public void setConfig(Config config) {
    m_config = config;
    setVmParameters(config.vmParameters);
  }

  public void start(StreamSource ss) {
    StreamCommandLine streamCommandLine = new StreamCommandLine(ss.getStreamUrls(), ss.getSnapshotUrls());
    // Ports are set only when positive, so zero or negative leaves them unset.
    if (m_config.port > 0) {
      streamCommandLine.setPort(m_config.port);
    }
    if (m_config.selfCheckPort > 0) {
      streamCommandLine.setSelfCheckPort(m_config.selfCheckPort);
    }
    streamCommandLine.setShowWindow(m_config.showWindow);
    streamCommandLine.setLanguage(RxRes.getLanguage());

    // Each call appends another java.library.path parameter to the current list.
    addLibVLCToLibraryPath();

    HashMap<String,String> map = new HashMap<>();

    // An inherited value is kept. On macOS with none set, the installed plugin directory is tried
    // before the development one, and the path is made canonical so the child does not depend on
    // relative resolution.
    String pluginPath = System.getenv(VLC_PLUGIN_PATH);
    if ((pluginPath == null || pluginPath.isEmpty()) && (RxTools.isMacOS())) {
      File f = new File(DEFAULT_VLC_PLUGIN_PATH_MAC_OS);
        try {
          if (f.exists() && f.isDirectory()) {
              pluginPath = f.getCanonicalPath();
          } else {
            f = new File(DEV_ENV_VLC_PLUGIN_PATH_MAC_OS);
            if (f.exists() && f.isDirectory()) {
              pluginPath = f.getCanonicalPath();
            }
          }
      } catch(IOException e) {
        // This should not happen
          RxLogWriter.LOG.error("Could not determine canonical path!", e);
          RxLogWriter.LOG.catching(e);
      }
    }

    if (pluginPath != null && !pluginPath.isEmpty()) {
      map.put(VLC_PLUGIN_PATH, pluginPath);
    }
    // Replaces any earlier map, so only this launch's variables are injected.
    setEnvironmentVariables(map);

    super.start(streamCommandLine);
  }

  private void addLibVLCToLibraryPath() {
    if (m_vmParameters == null) {
      m_vmParameters = new ArrayList<>();
    }

    // Locate LibVLC library directory
    File f = new File(RxTools.isMacOS() ? DEFAULT_LIBVLC_PATH_MAC_OS : DEFAULT_LIBVLC_PATH_WIN);
    if (!f.exists() || !f.isDirectory()) {
      // LibVLC not installed, try fallback (development environment) path
      RxLogWriter.LOG.info("Directory does not exist: " + f.getPath());
      f = new File(RxTools.isMacOS() ? DEV_ENV_LIBVLC_PATH_MAC_OS : DEV_ENV_LIBVLC_PATH_WIN);
    }
    if (f.exists() && f.isDirectory()) {
      try {
        String libPath = f.getCanonicalPath();
        RxLogWriter.LOG.info("addLibVLCToLibraryPath: Using library path: " + libPath);
        String prefixLibPath = VM_PARAMETER_D + "java.library.path=";
        addVMParameter(prefixLibPath + libPath);
      } catch (IOException e) {
        RxLogWriter.LOG.catching(e);
      }
    }
  }
}
