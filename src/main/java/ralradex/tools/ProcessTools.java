/*
 * Static helpers for three jobs: finding a process id, splitting an index range 0..maxRange across
 * a fixed thread pool and blocking until every part finishes, and checking or killing processes by
 * running the Windows tasklist and taskkill commands. The range splitter keeps one lazily created
 * static pool, guarded by m_Lock, that every call without its own pool shares. The process helpers
 * return early with a warning on macOS and log failures instead of throwing them.
 */
package ralradex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ProcessTools {
	
	
	/**
	 * Returns the PID of this JVM on Java 8, otherwise the PID of the topmost
	 * ancestor process.
	 * 
	 * @return The PID.
	 */
	public static int getCurrentPid() {
		// On a 1.8 runtime the JVM's own PID comes from the reflective lookup in getJvmPid; every
		// other runtime takes the ProcessHandle path below.
		if (System.getProperty("java.version").startsWith("1.8")) {
			return getJvmPid();
		}

		// Always scan parents until we arrive to the highest one
		// (the one that has no parent anymore).
		ProcessHandle h = ProcessHandle.current();
		// Walks up the parent chain, so the result is the oldest ancestor still visible, which is
		// this JVM only when it has no parent.
		while (h.parent().isPresent()) {
			h = h.parent().get();
		}

		// toIntExact throws ArithmeticException if the pid does not fit in an int.
		return Math.toIntExact(h.pid());
	}

	/*
	 * getJvmPid() - Returns this JVM's PID.
	 */
	public static int getJvmPid() {
		// Stays 0 if the final reflective invoke throws.
		int PID = 0;

		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		Field jvm = null;
		try {
			// Reads the private field named jvm of the runtime MXBean implementation, then calls
			// that object's declared getProcessId method; the checked exceptions of each lookup
			// are caught and dropped.
			jvm = runtime.getClass().getDeclaredField("jvm");
		} catch (SecurityException | NoSuchFieldException e) {
		}
		jvm.setAccessible(true);
		Object mgmt = null;
		try {
			mgmt = jvm.get(runtime);
		} catch (IllegalAccessException | IllegalArgumentException e) {
		}
		Method pid_method = null;
		try {
			pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
		} catch (SecurityException | NoSuchMethodException e) {
		}
		pid_method.setAccessible(true);

		try {
			PID = (int) pid_method.invoke(mgmt);
		} catch (InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
		}

		return PID;
	}

	/**
	 * Interface thread pool functions
	 * 
	 *
	 */
	public interface ParallelPart {
		/**
		 * Called once per part with a contiguous slice: the stop of one part is the start of the
		 * next, the slices together cover 0 up to maxRange, and ft is the part's index counted
		 * from 0.
		 */
		public void runWithRange(int start, int stop, int ft);

		public default String getName() {
			return "ParallelPart";
		}
	}

	/**
	 * Run inner in suitable number of threads using the static thread pool
	 * 
	 * @param inner
	 * @param maxRange
	 * @return threadpool which was used
	 */
	public static ExecutorService parallelizeThis(ParallelPart inner, int maxRange) {
		return ProcessTools.parallelizeThis(null, false, inner, maxRange); // null threadPool so the static one is used
	}

	/**
	 * Shared pool of availableProcessors threads, created on first use by a call that passes no
	 * pool and create false; it is read and assigned only under m_Lock.
	 */
	static ExecutorService m_ThreadPool;
	static final Object m_Lock = new Object();

	/**
	 * Run inner in suitable number of threads. If threadPool is not null that one
	 * is used, otherwise a new one if create is set, else the static thread pool
	 * 
	 * @param inner
	 * @param maxRange
	 * @return threadpool which was used
	 */
	public static ExecutorService parallelizeThis(ExecutorService threadPool, boolean create, ParallelPart inner,
			int maxRange) {
		// The part count equals the processor count, which also sizes any pool created here.
		int cpus = Runtime.getRuntime().availableProcessors();

		// The lock makes the null check and creation of m_ThreadPool one step, so concurrent first
		// calls end up with a single shared pool. With create true a fresh pool is made on every
		// call and handed back to the caller.
		synchronized (m_Lock) {
			if (threadPool == null) {
				if (!create) {
					if (m_ThreadPool == null) {
						m_ThreadPool = Executors.newFixedThreadPool(cpus);
					}
					threadPool = m_ThreadPool;
				} else {
					threadPool = Executors.newFixedThreadPool(cpus);
				}
			}
		}

		Future<?>[] myFutures = new Future<?>[cpus];
		// Integer division: with 4 cpus and maxRange 10, step is 2 and the parts get 0-2, 2-4, 4-6
		// and 6-10, the last part taking the remainder.
		int step = maxRange / cpus;
		// When maxRange is below cpus, step becomes 1 so each part gets one index; with 8 cpus and
		// maxRange 3 only parts 0 to 2 run.
		if (step < 1)
			step = 1;
		for (int t = 0; t < cpus; ++t) {
			int start = t * step;
			int stop = (t == cpus - 1) ? maxRange : (t + 1) * step;
			// Stops submitting once a slice would start past the range; the unused Future slots
			// stay null and the wait loop skips them. A maxRange of 0 submits nothing.
			if (start >= maxRange)
				break;

			// Effectively final copy of t so the anonymous Runnable can capture it.
			int ft = t;
			Runnable exec = new Runnable() {
				@Override
				public void run() {
					try {
						inner.runWithRange(start, stop, ft);
					} catch (Throwable e) { // log failures of a part instead of propagating them
						RxLogWriter.LOG.catching(e);
					}
				}
			};
			myFutures[t] = threadPool.submit(exec);
		}

		// Blocks on each submitted part in turn; any exception from get, such as an interruption,
		// is dropped and the loop moves on to the next part.
		for (int t = 0; t < cpus; ++t) {
			try {
				if (myFutures[t] != null) {
					myFutures[t].get(); // wait all threads to complete
				}
			} catch (Exception e1) {
			}
		}

		// Returns whichever pool ran the parts, so a caller that passed create true receives the
		// new pool it now holds.
		return threadPool;
	}
	
	
	
	
	/*************************
	 * Process info functions
	 ************************/

	/**
	 * Checks if a process is running (Windows-platform only atm)
	 * 
	 * @return true if running
	 */
	public static boolean isProcessRunning(String processName) {
		if (RxTools.isMacOS()) {
			RxLogWriter.LOG.warn("This method not implemented for MacOS");
			return false;
		}

		try {
			// Runs tasklist.exe, reads its whole standard output, and returns true if processName
			// occurs anywhere in that text; a failure to start is logged and gives false.
			final ProcessBuilder processBuilder = new ProcessBuilder("tasklist.exe");

			final Process process = processBuilder.start();
			final String tasksList = toString(process.getInputStream());
			return tasksList.contains(processName);

		} catch (IOException | SecurityException e) {
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.warn("Could not check if process is running: " + processName);
			return false;
		}
	}

	/**
	 * Checks if a process is running (Windows-platform only atm)
	 * 
	 * @return true if running
	 */
	public static boolean isProcessRunning(Long pid) {
		if (RxTools.isMacOS()) {
			RxLogWriter.LOG.warn("This method not implemented for MacOS");
			return false;
		}

		try {
			final ProcessBuilder processBuilder = new ProcessBuilder("tasklist.exe");

			final Process process = processBuilder.start();
			final String tasksList = toString(process.getInputStream());
			// The pid is matched as decimal text anywhere in the tasklist output.
			return tasksList.contains(String.valueOf(pid));

		} catch (IOException | SecurityException e) {
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.warn("Could not check if process is running: " + pid);
			return false;
		}
	}

	private static String toString(InputStream inputStream) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// decoded as UTF-8 as one token; an empty stream gives an empty string. Closing the
		// scanner also closes the stream.
		final Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
		final String string = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return string;
	}

	/**
	 * Kills a process by image name with taskkill (Windows-platform only atm)
	 * 
	 * @param processName
	 */
	public static void killProcess(String processName) {
		if (RxTools.isMacOS()) {
			RxLogWriter.LOG.warn("This method not implemented for MacOS");
			return;
		}

		final ProcessBuilder processBuilder = new ProcessBuilder();
		// /F forces termination and /IM selects every process with this image name.
		processBuilder.command("taskkill", "/F", "/IM", processName);
		try {
			final Process process = processBuilder.start();
			// Waits at most five seconds; the exit code is not checked, and after a timeout
			// taskkill keeps running on its own.
			process.waitFor(5000, TimeUnit.MILLISECONDS);

		} catch (IOException | InterruptedException | SecurityException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Kills a process by PID with taskkill (Windows-platform only atm)
	 * 
	 * @param pid
	 */
	public static void killProcess(long pid) {
		if (RxTools.isMacOS()) {
			RxLogWriter.LOG.warn("This method not implemented for MacOS");
			return;
		}

		final ProcessBuilder processBuilder = new ProcessBuilder();
		// /pid selects the single process with this id.
		processBuilder.command("taskkill", "/F", "/pid", String.valueOf(pid));
		try {
			final Process process = processBuilder.start();
			process.waitFor(5000, TimeUnit.MILLISECONDS);

		} catch (IOException | InterruptedException | SecurityException e) {
			RxLogWriter.LOG.catching(e);
		}
	}
}
