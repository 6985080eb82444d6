/*
 * Starts a local segmentation server process and waits until it answers a license handshake on a
 * local port. The constructor prunes old log files and prepares a ProcessBuilder whose output and
 * errors both go to one temp file. execute() then polls the server's license API up to 40 times, 3
 * seconds apart, and starts the process only when no challenge comes back. When a challenge
 * arrives, a bearer token is built from it, set on the shared default API client and checked with
 * a test call. The outcome, process and client are returned as a ReluStartResult.
 */
package torrotor.segmentation;

import eu.relu.ApiClient;
import eu.relu.Configuration;
import eu.relu.api.LicenseApi;
import eu.relu.auth.HttpBearerAuth;
import eu.relu.model.AuthenticationResponse;
import eu.relu.model.HandshakeChallenge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class ReluServerProcess
{
    private ProcessBuilder m_Pb = null;
    private Process m_Process;
    private int m_Port = 0;
    private String m_LogPath = null;
    /**
     * Static, so the key from the most recently built instance is appended to every token,
     * including tokens from the static generateToken(LicenseApi).
     */
    private static String m_signedKey;

    public ReluServerProcess(String exePath, String folderPath, Integer port, String smartExtraData)
    {
        // The same folder is passed to the process through --logs and pruned by rollLogFiles, so
        // both always refer to one place.
        m_LogPath = System.getenv("ProgramData") + FileTools.getFileSeparator() + "Planmeca\\Logs\\Romexis\\Client\\Smart";
        // rollLogFiles reads m_LogPath, so this call must come after the assignment above.
        rollLogFiles();

        LinkedList<String> cmd = new LinkedList<String>();
        cmd.add(exePath);
        cmd.add("--port=" + port);
        cmd.add("--logs=" + m_LogPath);

        // Standard output and standard error share this one file, which is truncated each time the
        // process starts.
        File f = new File(FileTools.getTempDir() + "reluProcessOutput.txt");
        m_Pb = new ProcessBuilder(cmd);
        m_Pb.redirectOutput(ProcessBuilder.Redirect.to(f));
        m_Pb.redirectError(ProcessBuilder.Redirect.to(f));
        // Relative paths used by the started process resolve against folderPath.
        m_Pb.directory(new File(folderPath));
        m_Port = port;
        m_signedKey = smartExtraData;
    }

    /**
     * Only files whose names contain "local" are counted. With 30 or more, they are sorted newest
     * first and every entry from index 29 on is deleted, so 35 files leave the 29 newest. A failed
     * delete is only logged, never thrown.
     */
    public void rollLogFiles()
    {
        File logFolder = new File(m_LogPath);
        LinkedList<File> logFiles = FileTools.findFilesFromFolder(logFolder, "log", false);

        // Keep only local log files
        logFiles.removeIf(file -> !file.getName().contains("local"));

        if (logFiles.size() >= 30)
        {
            // sort newest first
            Collections.sort(logFiles, Comparator.comparingLong(File::lastModified).reversed());

            for (int index = 29; index < logFiles.size(); index++)
            {
                boolean success = false;
                try
                {
                    // File.delete reports most failures by returning false rather than throwing,
                    // so both paths are logged.
                    success = logFiles.get(index).delete();
                    if(!success)
                    {
                        RxLogWriter.LOG.info("Could not delete smart log file: " + logFiles.get(index));
                    }
                } catch (Exception e)
                {
                    RxLogWriter.LOG.error("Exception when deleting log file.", e);
                }

            }
        }
    }

    /**
     * Blocks the calling thread for up to 40 attempts with a 3 s sleep after each failed one, so
     * roughly 120 s plus call time. It ends early on success or on the network error code.
     * Otherwise the status from the last attempt that set one is returned.
     */
    public ReluStartResult execute() throws Exception
    {
        // Kept when no challenge ever arrives, for example when every attempt finds nothing
        // listening on the port.
        int errorCode = ReluStartResult.SEGMENTATION_ENGINE_START_FAILED;
        int tryIdx = 0;

        // The default client is shared state: the base path and bearer token set here also apply
        // to every other user of it.
        ApiClient defaultClient = Configuration.getDefaultApiClient();
        defaultClient.setBasePath("http://localhost:" + m_Port);

        LicenseApi licenseApiInstance = new LicenseApi(defaultClient);

        while (tryIdx < 40)
        {
            try
            {
                RxLogWriter.LOG.info("Authenticate Smart license, attempt: " + (tryIdx + 1));

                HttpBearerAuth ReluAuthentication = (HttpBearerAuth) defaultClient.getAuthentication("ReluAuthentication");
                HandshakeChallenge challenge = requestHandshake(licenseApiInstance);

                // A null challenge means the server is unreachable or did not answer. The process
                // is started at most once, and later null attempts just wait for it to come up.
                if (challenge == null)
                {
                    if (m_Process == null)
                    {
                        RxLogWriter.LOG.info("Romexis Smart is not running, Start Romexis Smart");
                        // If start throws, the catch below logs it and m_Process stays null, so
                        // the next attempt tries to start it again.
                        m_Process = m_Pb.start();
                    }

                    RxLogWriter.LOG.info("Romexis Smart is starting...");
                }
                else
                {
                    String bearerToken = generateToken(challenge);
                    ReluAuthentication.setBearerToken(bearerToken);
                    AuthenticationResponse authResponse = licenseApiInstance.testAuth();

                    if (authResponse != null)
                    {
                        RxLogWriter.LOG.info("Segmentation engine testAuth response: " + authResponse.getSuccess());

                        if (authResponse.getSuccess())
                        {
                            errorCode = ReluStartResult.NO_ERROR;
                            RxLogWriter.LOG.info("Romexis Smart is up and running");
                            break;

                        }
                        else
                        {
                            // The text before the first colon of the description is compared with
                            // "1.48". That value ends the loop at once with NETWORK_ERROR instead
                            // of retrying.
                            String[] splitResponse = authResponse.getDescription().split(":");
                            if (splitResponse[0].equals("1.48"))
                            {
                                RxLogWriter.LOG.error("Segmentation engine failed to connect to network");
                                errorCode = ReluStartResult.NETWORK_ERROR;
                                break;
                            }
                        }
                        // Any other refusal records AUTHORIZATION_FAILED and retries. A later
                        // successful attempt overwrites it.
                        errorCode = ReluStartResult.AUTHORIZATION_FAILED;
                        RxLogWriter.LOG.info("Authorization test failed trying again");
                    }
                    else
                    {
                        errorCode = ReluStartResult.AUTHORIZATION_FAILED;
                        RxLogWriter.LOG.error("Segmentation engine bearer token was null");
                    }
                }
            }
            catch (Exception ex)
            {
                // Exceptions leave errorCode unchanged, so the status from the previous attempt
                // carries over.
                RxLogWriter.LOG.error("Tried to authenticate Smart license " + (tryIdx + 1) + " time(s), but connection fails", ex);
                RxLogWriter.LOG.error("Error cause:" + (ex.getCause() != null ? ex.getCause().getClass() : null));
                RxLogWriter.LOG.error("Error message:" + ex.getMessage());
            }
            tryIdx++;
            Thread.sleep(3000);
        }

        if (errorCode != ReluStartResult.NO_ERROR)
        {
            RxLogWriter.LOG.error("Tried to authenticate Smart license " + (tryIdx + 1) + " time(s), but connection fails");
        }

        // The pid is null when this instance never started a process, for example when a server
        // was already answering on the port.
        return new ReluStartResult(errorCode, m_Process != null ? m_Process.pid() : null, defaultClient, licenseApiInstance, m_Process);
    }

    /**
     * Returns null both for a refused connection, which is expected while the server boots and is
     * not logged, and for any other failure, which is logged. The caller cannot tell the two
     * apart.
     */
    private static HandshakeChallenge requestHandshake(LicenseApi licenseApi)
    {
        HandshakeChallenge challenege = null;

        try
        {
            challenege = licenseApi.requestChallenge();
        }
        catch (Exception ex)
        {
            if (ex.getCause() instanceof ConnectException)
            {
                // relu client is not ready OR this is first start up of relu server
                return null;
            }
            else
            {
                RxLogWriter.LOG.error("Error during ReLU server challenge", ex);
            }
        }
        if (challenege == null)
        {
            RxLogWriter.LOG.error("Relu server challenge was null");
            return null;
        }

        return challenege;
    }

    /**
     * Requests a fresh challenge and turns it into a token, using the static signed key stored by
     * the last constructor call.
     */
    public static String generateToken(LicenseApi licenseApi)
    {
        HandshakeChallenge challenge = requestHandshake(licenseApi);

        return generateToken(challenge);
    }

    // Returns the token used with ReLU client
    private static String generateToken(HandshakeChallenge challenege)
    {
        // Decode the challenege
        byte[] challenegeDecoded = Base64.getDecoder().decode(challenege.getChallenge().getBytes(StandardCharsets.US_ASCII));

        // Shared secret used with Smart Romexis challenge
        byte[] chapBytes = "REPLACE_WITH_RELU_CHAP_SECRET".getBytes();

        // Append the challenege from server with CHAP
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The token is built as: a fixed prefix, then the decoded challenge bytes, hashed together
        // with SHA-256. The 32-byte hash is Base64-encoded to 44 characters, then joined as
        // "relu_handshake_protocol:<hash>:<signed key>".
        try
        {
            outputStream.write(chapBytes);
            outputStream.write(challenegeDecoded);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        byte response[] = outputStream.toByteArray();


        // Challenege + CHAP has SHA-256 hashed
        MessageDigest digest = null;
        try
        {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            RxLogWriter.LOG.error("Error during ReLU token hash calculation", e);
            return null;
        }

        byte[] hash = digest.digest(response);

        // Base-64 encode the challeneg hash
        String encodedResponse = Base64.getEncoder().encodeToString(hash);

        return "relu_handshake_protocol" + ":" + encodedResponse + ":" + m_signedKey;

    }

    /**
     * Null until execute() has started the process.
     */
    public Process getProcess()
    {
        return m_Process;
    }

    public String getLogPath()
    {
        return m_LogPath;
    }
}
