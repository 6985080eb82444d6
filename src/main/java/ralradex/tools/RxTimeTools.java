/*
 * Converts between the program's integer dates and times and readable text. Dates are ints of
 * the form yyyymmdd, times ints of the form hhmmssmmm (DICOM's hhmmss times a thousand), and a
 * date-time long joins the two as yyyymmddhhmmssmmm. Helpers give the current values in these
 * forms, differences in days and seconds, and file-name-safe stamps.
 */
package ralradex.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class RxTimeTools
{
	private RxTimeTools()
	{
	}

	/** Today as yyyymmdd. */
	public static int getDateInt()
	{
		return getDateInt(Calendar.getInstance());
	}

	/** The calendar's date as yyyymmdd. */
	public static int getDateInt(Calendar cal)
	{
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	/** A date given as year, month (1-12) and day, as yyyymmdd. */
	public static int getDateInt(int year, int month, int day)
	{
		return year * 10000 + month * 100 + day;
	}

	/** A date as a Calendar at the start of that day. */
	public static Calendar convertLocalDate(LocalDate date)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		return cal;
	}

	/** A yyyymmdd date and hhmmssmmm time as a LocalDateTime; null for a date of 0 or less. */
	public static LocalDateTime localDateTimeFromInt(int date, int time)
	{
		if (date <= 0)
			return null;
		return toLocalDateTime(dateTimeToLong(date, Math.max(time, 0)));
	}

	/** Seconds from time2 to time1, both hhmmssmmm times of the same day. */
	public static int getSecDiff(int time1, int time2)
	{
		return toSeconds(time1) - toSeconds(time2);
	}

	private static int toSeconds(int time)
	{
		return (time / 10000000) * 3600 + ((time / 100000) % 100) * 60 + (time / 1000) % 100;
	}

	/** The date the given number of days before today, as yyyymmdd. */
	public static int getDateInt(int daysBack)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -daysBack);
		return getDateInt(cal);
	}

	/** The current time as hhmmssmmm. */
	public static int getTimeInt()
	{
		return getTimeInt(Calendar.getInstance());
	}

	/** The calendar's time of day as hhmmssmmm. */
	public static int getTimeInt(Calendar cal)
	{
		return cal.get(Calendar.HOUR_OF_DAY) * 10000000 + cal.get(Calendar.MINUTE) * 100000
				+ cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND);
	}

	/** The current date and time together. */
	public static RxDateTime getRxDateTime()
	{
		Calendar cal = Calendar.getInstance();
		return new RxDateTime(getDateInt(cal), getTimeInt(cal));
	}

	/** The current date and time as yyyymmddhhmmssmmm. */
	public static long getDateTime()
	{
		RxDateTime now = getRxDateTime();
		return dateTimeToLong(now.m_Date, now.m_Time);
	}

	/** Joins a yyyymmdd date and a hhmmssmmm time into yyyymmddhhmmssmmm. */
	public static long dateTimeToLong(int date, int time)
	{
		return date * 1000000000L + time;
	}

	/** A yyyymmddhhmmssmmm date-time as a Calendar. */
	public static Calendar longToCalendar(long dateTime)
	{
		int date = (int) (dateTime / 1000000000L);
		int time = (int) (dateTime % 1000000000L);
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(date / 10000, (date / 100) % 100 - 1, date % 100, time / 10000000, (time / 100000) % 100,
				(time / 1000) % 100);
		cal.set(Calendar.MILLISECOND, time % 1000);
		return cal;
	}

	private static LocalDateTime toLocalDateTime(long dateTime)
	{
		int date = (int) (dateTime / 1000000000L);
		int time = (int) (dateTime % 1000000000L);
		return toLocalDate(date).atTime(time / 10000000, (time / 100000) % 100, (time / 1000) % 100,
				(time % 1000) * 1000000);
	}

	private static LocalDate toLocalDate(int date)
	{
		return LocalDate.of(date / 10000, (date / 100) % 100, date % 100);
	}

	/**
	 * Seconds from dateTime2 to dateTime1 (both yyyymmddhhmmssmmm); with bAbsolute the result is
	 * never negative.
	 */
	public static long getDiffInSeconds(long dateTime1, long dateTime2, boolean bAbsolute)
	{
		long secs = ChronoUnit.SECONDS.between(toLocalDateTime(dateTime2), toLocalDateTime(dateTime1));
		return bAbsolute ? Math.abs(secs) : secs;
	}

	/** Number of days between two yyyymmdd dates, never negative. */
	public static int getDateDiff(int date1, int date2)
	{
		return getDateDiff(date1, date2, false);
	}

	/**
	 * Days from date2 to date1 (yyyymmdd). With bSigned the result is negative when date1 is the
	 * earlier date, otherwise it is the distance.
	 */
	public static int getDateDiff(int date1, int date2, boolean bSigned)
	{
		long days = ChronoUnit.DAYS.between(toLocalDate(date2), toLocalDate(date1));
		return (int) (bSigned ? days : Math.abs(days));
	}

	/** {year, month (0-based as in Calendar), day} of a yyyymmdd date. */
	public static int[] dateArrFromInt(int date)
	{
		return new int[] { date / 10000, (date / 100) % 100 - 1, date % 100 };
	}

	public static int getCurrentYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** A DICOM hhmmss time in the program's hhmmssmmm form. */
	public static int addMilliseconds(int hhmmss)
	{
		return hhmmss * 1000;
	}

	/** A hhmmssmmm time cut to DICOM's hhmmss. */
	public static int getTimeWithoutMilliseconds(int time)
	{
		return time / 1000;
	}

	/** A yyyymmdd date in the user's short date format, e.g. 15.3.2024 or 3/15/24. */
	public static String formatDate(int date)
	{
		if (date <= 0)
			return "";
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(date / 10000, (date / 100) % 100 - 1, date % 100);
		return DateFormat.getDateInstance(DateFormat.SHORT).format(cal.getTime());
	}

	/** A yyyymmdd date in the given format; empty for 0 or less. */
	public static String formatDate(int date, SimpleDateFormat format)
	{
		if (date <= 0)
			return "";
		return format.format(longToCalendar(dateTimeToLong(date, 0)).getTime());
	}

	/** A hhmmssmmm time in the user's short time format, e.g. 14:25 or 2:25 PM. */
	public static String formatTime(int time)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.HOUR_OF_DAY, time / 10000000);
		cal.set(Calendar.MINUTE, (time / 100000) % 100);
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
	}

	/** Day and month of a yyyymmdd date, in the order the user's locale writes them. */
	public static String formatDateWithoutYear(Integer date)
	{
		if (date == null || date <= 0)
			return "";
		String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
		boolean monthFirst = pattern.indexOf('M') < pattern.indexOf('d');
		int month = (date / 100) % 100;
		int day = date % 100;
		return monthFirst ? month + "/" + day : day + "." + month + ".";
	}

	/** A hhmmssmmm time as HH:mm:ss. */
	public static String formatTimeWithSecs(int time)
	{
		return String.format("%02d:%02d:%02d", time / 10000000, (time / 100000) % 100, (time / 1000) % 100);
	}

	/** A hhmmssmmm time as DICOM's HHmmss text. */
	public static String formatDICOMTimeWithSecs(int time)
	{
		return String.format("%06d", getTimeWithoutMilliseconds(time));
	}

	/** A yyyymmdd date as ISO 8601 yyyy-MM-dd; empty for 0 or less. */
	public static String formatISO8601Date(int date)
	{
		return date <= 0 ? "" : toLocalDate(date).toString();
	}

	/** The current moment in ISO 8601 with the zone offset, e.g. 2024-03-15T14:25:30+02:00. */
	public static String getISO8601DateTime()
	{
		return ZonedDateTime.now().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/** Today as yyyyMMdd, fit for file names. */
	public static String getDateString()
	{
		return getDateString(Calendar.getInstance());
	}

	public static String getDateString(Calendar cal)
	{
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	/** The current time as HHmmss, fit for file names. */
	public static String getTimeString()
	{
		return getTimeString(Calendar.getInstance());
	}

	public static String getTimeString(Calendar cal)
	{
		return new SimpleDateFormat("HHmmss").format(cal.getTime());
	}

	/** The current date and time to the millisecond, for naming threads and log lines. */
	public static String getDateTimeString()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/** A file-name-safe stamp of the current moment, e.g. 20240315_142530_250. */
	public static String getTimeStamp()
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}

	/** A duration as [Nd ]HH:mm:ss, with a leading minus when it is negative. */
	public static String durationToFormattedString(Duration duration)
	{
		long secs = Math.abs(duration.getSeconds());
		String s = String.format("%02d:%02d:%02d", (secs / 3600) % 24, (secs / 60) % 60, secs % 60);
		if (secs >= 86400)
			s = (secs / 86400) + "d " + s;
		return duration.isNegative() ? "-" + s : s;
	}
}
