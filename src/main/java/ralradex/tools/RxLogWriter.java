/*
 * Picks and loads the log4j2 configuration for the running application and shares one logger
 * through the static LOG field. The class initializer calls initApplicationLogger with the default
 * name, and an application calls it again with its own name. Each call fills the romexisLogPath
 * and workstationName system properties when they are absent. It then chooses a config file in
 * determineConfiguration, reconfigures the log4j2 context in setConfigLocation and replaces LOG.
 * configureDefaultLogger instead installs a console-only configuration built in code.
 * writeAllStackTraces and getDateString are helpers built on LOG and the time tools.
 */
package ralradex.tools;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class RxLogWriter {
    
	
	public static final String LOGGER_ROMEXIS_DEFAULT = "ROMEXIS_DEFAULT";
	public static final String LOGGER_ROMEXIS_CLIENT = "ROMEXIS_CLIENT";
	public static final String LOGGER_ROMEXIS_SERVER = "ROMEXIS_SERVER";
	public static final String LOGGER_ROMEXIS_BROKER = "ROMEXIS_BROKER";
	public static final String LOGGER_ROMEXIS_VIEWER = "ROMEXIS_VIEWER";
	public static final String LOGGER_ROMEXIS_ADMIN = "ROMEXIS_ADMIN";
	public static final String LOGGER_ROMEXIS_DX_LOADER = "ROMEXIS_DX_LOADER";
	public static final String LOGGER_ROMEXIS_MPR_CLIENT = "ROMEXIS_MPR_CLIENT";
	public static final String LOGGER_ROMEXIS_LICENSE_SERVER = "ROMEXIS_LICENSE_SERVER";
	public static final String LOGGER_ROMEXIS_LICENSE_APP = "ROMEXIS_LICENSE_APP";
	public static final String LOGGER_ROMEXIS_PLANLINK_PROXY = "ROMEXIS_PLANLINK_PROXY";
	public static final String LOGGER_ROMEXIS_LICENSE_WEBSERVER = "ROMEXIS_LICENSE_WEBSERVER";
	public static final String LOGGER_ROMEXIS_SYNCHRONIZATION = "ROMEXIS_SYNCHRONIZATION";
	public static final String LOGGER_ROMEXIS_THIN_CLIENT = "ROMEXIS_THIN_CLIENT";
	public static final String LOGGER_ROMEXIS_DX_300FIXER = "ROMEXIS_DX_300FIXER";
	public static final String LOGGER_ROMEXIS_APP_TEST = "ROMEXIS_APP_TEST";
	public static final String LOGGER_ROMEXIS_LIC_MANAGER_LEAN = "ROMEXIS_LIC_MANAGER_LEAN";
	
	public static final String LOG_CONFIG_FILE_ROMEXIS_SERVER = "./log4j2_server.xml";
	public static final String LOG_CONFIG_FILE_RX_BROKER = "../broker/log4j2_rxbroker.xml";
	public static final String LOG_CONFIG_FILE_ROMEXIS_CLIENT = "./log4j2_client.xml";
	public static final String LOG_CONFIG_FILE_ROMEXIS_VIEWER = "./log4j2_viewer.xml";
	public static final String LOG_CONFIG_FILE_RX_CONFIG = "./log4j2_rxconfig.xml";
	public static final String LOG_CONFIG_FILE_DX_LOADER = "./log4j2_dxloader.xml";
	public static final String LOG_CONFIG_FILE_DEFAULT = "./log4j2.xml";
	public static final String LOG_CONFIG_FILE_ROMEXIS_MPR_CLIENT = "./log4j2_MPR_client.xml";
	
	public static final String LOG_ADAPTER_FILE_ENDING = "_FILE";
	public static final String LOG_ADAPTER_ROLLINGFILE_ENDING = "_ROLLINGFILE";
	public static final String LOG_ADAPTER_CLIENT_FILE = "CLIENT" + LOG_ADAPTER_FILE_ENDING;
	public static final String LOG_ADAPTER_ROLLING_CLIENT_FILE = "CLIENT" + LOG_ADAPTER_ROLLINGFILE_ENDING;
	
	
    /**
     * Runs during class initialization, while LOG is still null, which is why the methods it calls
     * check LOG before logging. The String constants declared below are compile-time constants, so
     * they are already usable here.
     */
    public static Logger LOG = initApplicationLogger(LOGGER_ROMEXIS_DEFAULT);
    
     
    public static final String MAC_DEFAULT_LOG_PATH = "/Library/Logs/Taltalor/Romexis";
    public static final String LOG_PROPERTY_NAME = "log4j.configurationFile";
    
    private RxLogWriter() {
    }

     
    /**
     * 
    * initApplicationLogger
    * 
    * Initializes the application logger.
    *  Priority for log config file: 
    *    1: Check if there is 'log4j.configurationFile' property specified as a JVM argument and use that 
    *    2: Check for specific ROMEXIS APP file
    *    3: default log4j2.xml
    */
	
	public synchronized static Logger initApplicationLogger(String applicationName) {
		// Replacing the default logger gives no warning, so the first switch from ROMEXIS_DEFAULT
		// to an application name is silent, while any later re-initialization is reported.
		if (LOG != null && !LOG.getName().equals(LOGGER_ROMEXIS_DEFAULT))
			LOG.warn("Initializing logger '" + applicationName + "' but was already initialized as '" + LOG.getName() + "'");

		if (RxTools.isMacOS()) {

			// If log path is not specified with -DromexisLogPath as a jvm arg
			// use default path
			String romexisLogPath = System.getProperty("romexisLogPath");
			// An explicit -DromexisLogPath wins; only an absent or empty value is replaced by the
			// macOS default path.
			if (romexisLogPath == null || romexisLogPath.isEmpty()) {
				System.setProperty("romexisLogPath", MAC_DEFAULT_LOG_PATH);
				if (LOG != null) { 
					LOG.warn("Mac OS detected but no 'romexisLogPath' configured - default log path set in system variable: " + MAC_DEFAULT_LOG_PATH); 
				}
			}
		}
	

		String workstationName = System.getProperty("workstationName");
		// The same rule applies to workstationName: the client name from RxTools fills it only
		// when no non-empty value was given.
		if (workstationName == null || workstationName.isEmpty()) {
			String pcName = RxTools.getClientName();
			System.setProperty("workstationName", pcName);
		}

		// The context is reconfigured before the logger is fetched, so the appender scan below
		// sees the new configuration.
		determineConfiguration(applicationName);

		LOG = LogManager.getLogger(applicationName);

		// The cast assumes log4j-core is the backing implementation. get() returns the
		// LoggerConfig currently serving this name, so only appenders attached to that config are
		// scanned, and only rolling-file ones are reported.
		org.apache.logging.log4j.core.Logger lg = (org.apache.logging.log4j.core.Logger) LOG;
		Map<String, Appender> apps = lg.get().getAppenders();
		for (String k : apps.keySet()) {
			Appender ap = apps.get(k);
			if (ap instanceof RollingFileAppender) {
				RollingFileAppender x = (RollingFileAppender) ap;
				LOG.info("Logging to: " + x.getFileName());
			}

		}

		return LOG;
	}
	
	/**
	 * Determine which log config file to use
	 */
	private static void determineConfiguration(String applicationName) {
		File log4j2ConfigFile = new File("../log4j2.xml");
		String romexisLogConfigFilePathFromJvmArgs = System.getProperty(LOG_PROPERTY_NAME);

		// A non-empty log4j.configurationFile property comes first; otherwise the file is chosen
		// by application name, compared without regard to case.
		if (romexisLogConfigFilePathFromJvmArgs != null && !romexisLogConfigFilePathFromJvmArgs.isEmpty()) {
			log4j2ConfigFile = new File(romexisLogConfigFilePathFromJvmArgs);
		} else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_DEFAULT)) {
			// For the default name, the first existing file of ./log4j2.xml and
			// ./log4j2_server.xml is taken; otherwise ./log4j2_client.xml is used whether or not
			// it exists.
			log4j2ConfigFile = new File("./log4j2.xml");
			if (!log4j2ConfigFile.exists()) {
				log4j2ConfigFile = new File("./log4j2_server.xml");
			}
			if (!log4j2ConfigFile.exists()) {
				log4j2ConfigFile = new File("./log4j2_client.xml");
			}
		} else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_SERVER))
			log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_SERVER);
		else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_BROKER))
			log4j2ConfigFile = new File(LOG_CONFIG_FILE_RX_BROKER);
		else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_VIEWER))
			log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_VIEWER);
		else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_ADMIN)) {
			log4j2ConfigFile = new File(LOG_CONFIG_FILE_RX_CONFIG);
		} else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_DX_LOADER)) {
			log4j2ConfigFile = new File(LOG_CONFIG_FILE_DX_LOADER);
		} 
		else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_CLIENT)) {
			log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_CLIENT);
		} 
		else if (applicationName.equalsIgnoreCase(LOGGER_ROMEXIS_MPR_CLIENT)) {
			log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_MPR_CLIENT);
		} 
		else {
			// Names not listed look for a file named after themselves: ROMEXIS_LICENSE_APP tries
			// ./ROMEXIS_LICENSE_APP.xml and falls back to ./log4j2_client.xml.
			log4j2ConfigFile = new File("./" + applicationName + ".xml");
			if (!log4j2ConfigFile.exists()) {
				log4j2ConfigFile = new File(LOG_CONFIG_FILE_ROMEXIS_CLIENT);
			}
		}
		
		
		setConfigLocation(log4j2ConfigFile);
	}

	
    private static void setConfigLocation(File log4j2ConfigFile) {
		String logFileCanonicalPath = "";
		try {
			// An IOException here is reported to LOG when it exists and always to stderr, and the
			// configuration location is still set afterwards.
			logFileCanonicalPath = log4j2ConfigFile.getCanonicalPath();
		} catch (IOException e) {
			
			if (LOG != null) {
				LOG.error(e);	
			}			
			System.err.println("Error while loading log configuration file: " + e.getMessage());
		}

		// Setting the config location on the LoggerContext makes log4j2 reconfigure from that
		// file, replacing the active configuration for all loggers of that context.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		context.setConfigLocation(log4j2ConfigFile.toURI());
	}
	
	public synchronized static void writeAllStackTraces() {
		try {
			String errorStackMsg;
			// This is a snapshot, so threads that start or end while the dump is written are not
			// reflected.
			Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
			for (Thread t: stacks.keySet()) {
				LOG.error("Thread " + t.getName() + " " + t.getId() + " " + t.getState() + " " + t.getThreadGroup() + "\r\n");
					StackTraceElement[] stack = stacks.get(t);
					errorStackMsg = "";
					// Frames are numbered from [0], the innermost call, each on its own
					// CRLF-terminated line; a thread with an empty stack logs an empty message.
					for (int j = 0; j < stack.length; ++j) {
						errorStackMsg = errorStackMsg + "[" + j + "] " + stack[j] + "\r\n";
					}
					LOG.error(errorStackMsg);
					LOG.error("\r\n\r\n");
			}			
		}	
		catch(Throwable t) {
			// Any Throwable raised while dumping is caught here and logged only at debug level.
			LOG.debug("Failed to write to log file\n" + t);
		}
	}
	
	public static String getDateString() {
		RxDateTime dateTime	=	RxTimeTools.getRxDateTime();
		// RxTimeTools formats the date and the time separately, and they are joined with one
		// space.
		String date = RxTimeTools.formatDate(dateTime.m_Date);
		String time = RxTimeTools.formatTimeWithSecs(dateTime.m_Time);

		return date + " " + time;
	}
	
	public static void configureDefaultLogger(String configurationName, String loggerName, Level level)
	{
		// Builds a whole configuration in code: one stdout console appender that prints only the
		// message and a newline, plus the root logger and the named logger, both at the given
		// level and both writing to that appender.
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
	    builder.setConfigurationName(configurationName);
	    AppenderComponentBuilder appenderBuilder = builder.newAppender("Console", "CONSOLE")
	        .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
	    
	    appenderBuilder.add(builder.newLayout("PatternLayout")
	            .addAttribute("pattern", "%m%n"));
	    
	    RootLoggerComponentBuilder rootLoggerBuilder = builder.newRootLogger(level);
	    rootLoggerBuilder.add(builder.newAppenderRef("Console"));
	    
	    
	    // add the named logger, writing only to the console appender
	    LoggerComponentBuilder dxLoggerBuilder = builder.newLogger(loggerName, level).
	    		add(builder.newAppenderRef("Console"));

	    // With additivity off, events from the named logger are not passed on to the root logger,
	    // so they print once rather than twice on the shared console appender.
	    dxLoggerBuilder.addAttribute("additivity", false);
	    
	    builder.add(appenderBuilder);
   
	    builder.add(dxLoggerBuilder);
	    builder.add(rootLoggerBuilder);
	    
	    // Replaces whatever configuration is active for the whole context, including one loaded
	    // from a file.
	    Configurator.reconfigure(builder.build());
	}
	
	
    
    
}
