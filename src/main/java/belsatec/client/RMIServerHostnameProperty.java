package belsatec.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import ralradex.tools.RxLogWriter;

/**
 * Utility class containing RMI configuration checks.
 */
public class RMIServerHostnameProperty {

    private static final int PROBE_TIMEOUT_MS = 4000;

    /** Local address used by RMI. If the user has not set it, it is
     * detected by probing the configuration server.
     */
    private static final String PROPERTY_RMI_SERVER_HOSTNAME =
            "java.rmi.server.hostname";

    /** By default, Romexis attempts to detect local RMI address by
     * connecting socket to configuration server and reading local address.
     * Setting this property to "false" disables this step. */
    private static final String PROPERTY_DETECT_RMI_HOSTNAME =
            "romexis.detect.rmi.hostname";

    /**
     * Check if {@link #PROPERTY_RMI_SERVER_HOSTNAME}  is defined by user and auto-detect value
     * if not.
     */
    public static void configureByProbing(
            final String configurationServerHost,
            final int configurationServerPort) {
        final String existingProperty = System.getProperty(PROPERTY_RMI_SERVER_HOSTNAME);
        final String detectRmiHostnameProperty =
                System.getProperty(PROPERTY_DETECT_RMI_HOSTNAME);
        if ("false".equals(detectRmiHostnameProperty)) {
            RxLogWriter.LOG.info("Disabled local RMI hostname detection");
        } else if (existingProperty == null) {
            final InetAddress address =
                    getLocalAddress(configurationServerHost, configurationServerPort);
            if (address != null) {
                RxLogWriter.LOG.info("Found local RMI hostname: " +
                        address.getHostAddress().toString());
                System.setProperty(PROPERTY_RMI_SERVER_HOSTNAME,
                                address.getHostAddress().toString());
            } else {
                RxLogWriter.LOG.info(
                        "Failed to detect local RMI hostname, falling back to Java default configuration");
            }
        } else {
            RxLogWriter.LOG.info("User-defined local RMI hostname: " + existingProperty);
        }
    }

    private static InetAddress getLocalAddress(
            final String configurationServerHost,
            final int configurationServerPort) {
        final SocketAddress sa =
                new InetSocketAddress(configurationServerHost, configurationServerPort);
        try (final @SuppressWarnings("checkstyle:AutoClose") Socket s = new Socket()) {
            s.connect(sa, PROBE_TIMEOUT_MS);
            return s.getLocalAddress();
        } catch (final IOException e) {
            RxLogWriter.LOG.info("Error probing configuration server address at "
                    + configurationServerHost + ":"
                    + configurationServerPort + " " + e.toString());
            return null;
        }
    }
}
