/*
 * Application-wide status text, such as the summary of the open volume, that status bars show.
 * Modules set it when they open data and clear it when they close it.
 */
package vallanix.tools;

public final class GlobalStatusText
{
	private static volatile String s_Status = null;

	private GlobalStatusText() {
	}

	public static void setStatus(String status) {
		s_Status = status;
	}

	/**
	 * @return the status text, or null when none is set
	 */
	public static String getStatus() {
		return s_Status;
	}

	public static void clearStatus() {
		s_Status = null;
	}
}
