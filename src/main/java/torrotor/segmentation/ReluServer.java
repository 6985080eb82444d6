/*
 * Starts and stops an external local server executable installed under the client folder, keeping
 * the running process and its start result in static fields shared by all callers. start resets
 * that state and returns a result of 1 when the executable or folder is missing; otherwise it runs
 * the process on the configured port, 8080 by default. stop destroys the process and sets the
 * stopped flag.
 */
package torrotor.segmentation;

import java.io.File;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxProperties;

public class ReluServer 
{
	private static final String RELU_START_FOLDER = "client\\RomexisSmart\\main.dist\\";
	private static final String RELU_START_EXE = RELU_START_FOLDER + "main.exe";
	
	public static ReluStartResult m_startResult;
	public static ReluServerProcess m_reluServerProcess;
	private static boolean m_reluServerStopped;
	
	public static ReluStartResult start(String smartExtraData) throws Exception
	{
		m_startResult = null;
		m_reluServerStopped = false;
		File exe = RxTools.findClientFile(RELU_START_EXE);
		File folder = RxTools.findClientFile(RELU_START_FOLDER);
		if (exe == null || !exe.exists() || folder == null || !folder.exists())
		{
			RxLogWriter.LOG.info("Romexis Smart is not installed");
			return new ReluStartResult(1);
		}
		
		m_reluServerProcess = new ReluServerProcess(exe.getAbsolutePath(), 
				folder.getAbsolutePath(), 
				RxProperties.getIntProperty("KEY_N_RELU_SERVER_PORT", Integer.valueOf(8080)),
				smartExtraData);
		m_startResult = m_reluServerProcess.execute();
		return m_startResult;
	}
	
	public static ReluStartResult getStartResult() { return m_startResult; }
	
	public static void stop()
	{
		if (m_reluServerProcess != null && m_reluServerProcess.getProcess() != null)
		{
			m_reluServerStopped = true;
			m_reluServerProcess.getProcess().destroy();
			RxLogWriter.LOG.info("Romexis Smart is shut down");
		}
	}
	
	public static boolean isStopped() { return m_reluServerStopped; }
	
	/**
	 * Needs start to have created a process; before that the field is null.
	 */
	public static String getLogPath() { return m_reluServerProcess.getLogPath(); } 
}
