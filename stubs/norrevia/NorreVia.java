/*
 * Stand-in for NorreVia, the network link to the reconstruction PC of a CBCT X-ray unit (the
 * device that stores the captured frame sets, reconstructs volumes and runs artefact removal
 * jobs). No such device is present here: this stand-in answers as a reachable reconstruction PC
 * that holds no frame sets, so capture finds no data to fetch, nothing can be queued for artefact
 * removal (queueing answers -1) and every job list is empty (null, as the device reports an empty
 * list). The job lists are kept in memory so that removeFinishedJobs and the polling work as with
 * the device.
 */
package norrevia;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class NorreVia
{
	/** Software version this stand-in reports; artefact removal needs 1.7 or later. */
	public static final String STAND_IN_VERSION = "1.7";

	private final String m_Host;
	private final int m_Port;
	private int m_nParallelJobs = 1;

	/** Frame set ID to its state; no frame sets exist on the stand-in, so these stay empty. */
	private final LinkedList<String> m_Waiting = new LinkedList<String>();
	private final LinkedList<String> m_Running = new LinkedList<String>();
	private final LinkedList<String> m_Finished = new LinkedList<String>();
	private final Map<String, String> m_Failed = new LinkedHashMap<String, String>();

	public NorreVia()
	{
		this(null, null, 0);
	}

	/**
	 * @param parent component for messages of the device link (unused by the stand-in)
	 */
	public NorreVia(Component parent, String host, int port)
	{
		m_Host = host;
		m_Port = port;
	}

	private static String[] orNull(java.util.Collection<String> list)
	{
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	/** Version of the reconstruction software. */
	public String getRecPCVersion(String host, int port)
	{
		return STAND_IN_VERSION;
	}

	/** Current time of the reconstruction PC. */
	public String getRecPCTime(String host, int port)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** IDs of the frame sets stored on the reconstruction PC: none on the stand-in. */
	public String[] getFrameSetList(String host, int port, boolean smartPan)
	{
		return new String[0];
	}

	/** How many artefact removal jobs run at the same time (at least 1). */
	public synchronized void howManyJobsAtTheTime(int jobs)
	{
		m_nParallelJobs = Math.max(1, jobs);
	}

	/**
	 * Queues the frame set for artefact removal.
	 * @return 0 when queued, -1 when the frame set is unknown (always, on the stand-in)
	 */
	public synchronized int addToArtefactRemovalQueue(String frameSetID, double threshold, boolean smartPan)
	{
		return -1;
	}

	public synchronized String[] getWaitingArtefactRemovalJobList()
	{
		return orNull(m_Waiting);
	}

	public synchronized String[] getCurrentArtefactRemovalJob()
	{
		return orNull(m_Running.subList(0, Math.min(m_Running.size(), m_nParallelJobs)));
	}

	/** Percent done of each running job, in the given order; null when none of them runs. */
	public synchronized double[] getProgressOfArtefactRemovalJob(String[] ids)
	{
		return (ids == null || m_Running.isEmpty()) ? null : new double[ids.length];
	}

	public synchronized String[] getFinishedJobs()
	{
		return orNull(m_Finished);
	}

	public synchronized String[] getFailedJobs()
	{
		return orNull(m_Failed.keySet());
	}

	/** Why the job failed, or null for a job that did not fail. */
	public synchronized String getFailString(String id)
	{
		return m_Failed.get(id);
	}

	/** Drops the given jobs from the finished and failed lists. */
	public synchronized void removeFinishedJobs(String[] ids)
	{
		if (ids == null)
			return;
		for (String id : ids)
		{
			m_Finished.remove(id);
			m_Failed.remove(id);
		}
	}

	/** Reconstruction parameters of a finished job; null when there is no such job. */
	public synchronized LinkedList<P3DParam> getParams(String id, boolean smartPan)
	{
		return null;
	}

	/** Volume data of a finished job; null when there is no such job. */
	public synchronized short[] getData(String id, boolean smartPan)
	{
		return null;
	}

	/** Raw frame set for diagnosis; null when the frame set is unknown. */
	public byte[] getDebugDataset(String host, int port, String datasetID)
	{
		return null;
	}

	/**
	 * Whether a fast high-resolution reconstruction of part of the dataset can be made;
	 * detailedResults[0] gets -1 (dataset unknown) on the stand-in.
	 */
	public boolean fastPartialHighResPossible(String datasetID, int[] detailedResults)
	{
		if (detailedResults != null && detailedResults.length > 0)
			detailedResults[0] = -1;
		return false;
	}

	/**
	 * Reconstructs the given box of an earlier dataset at a new voxel size; retVal[0] gets the
	 * status (-1: dataset unknown) and null is returned when nothing could be made.
	 */
	public short[][] getPartOfAnOldReconstruction(int[] retVal, int x0, int x1, int y0, int y1, int z0, int z1,
			int origVoxelSize, int newVoxelSize, String datasetID)
	{
		if (retVal != null && retVal.length > 0)
			retVal[0] = -1;
		return null;
	}

	/** Whether the last capture was a 2D image rather than a volume: no capture on the stand-in. */
	public boolean wasIt2DImage()
	{
		return false;
	}

	/** Calibration file of the optical camera head; null when the unit has none. */
	public byte[] readOpticalCameraHeadCalFile()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "NorreVia stand-in " + m_Host + ":" + m_Port;
	}
}
