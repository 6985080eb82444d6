/*
 * A date and a time in the integer forms used throughout the program: the date as yyyymmdd and
 * the time as hhmmssmmm (hours, minutes, seconds, milliseconds). The server sends one as its
 * current time.
 */
package ralradex.tools;

import java.io.Serializable;

public class RxDateTime implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Date as yyyymmdd, e.g. 20240315. */
	public int m_Date;
	/** Time as hhmmssmmm, e.g. 142530250 for 14:25:30.250. */
	public int m_Time;

	public RxDateTime(int date, int time)
	{
		m_Date = date;
		m_Time = time;
	}

	@Override
	public String toString()
	{
		return RxTimeTools.formatDate(m_Date) + " " + RxTimeTools.formatTimeWithSecs(m_Time);
	}
}
