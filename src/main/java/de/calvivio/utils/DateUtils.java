/*
 * Turns a remaining duration into a short German countdown label. getTimeLeft(Date) measures from
 * now to the end date and passes the difference to getTimeLeft(long). That method splits the
 * milliseconds into days, hours, minutes and seconds, and formatTimeLeft shows only the two
 * largest units. A duration of zero or less yields null.
 */
package de.calvivio.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
	private static final int MILLISEC_IN_SEC = 1000;
	private static final int SEC_IN_MIN = 60;
	private static final int MIN_IN_HOUR = 60;
	
	public static final int HOURS_IN_DAY = 24;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int.
	 */
	public static final int MILLISEC_IN_DAY = MILLISEC_IN_SEC * SEC_IN_MIN * MIN_IN_HOUR * HOURS_IN_DAY;
	
	
	public static String getTimeLeft(Date end)
	{
		Calendar currCal = Calendar.getInstance();
		long currDate = currCal.getTimeInMillis();
		long endDate = end.getTime();
		long dist = endDate - currDate;
		
		return getTimeLeft(dist);
	}
	
	public static String getTimeLeft(long timeLeft)
	{
		String tmpTimeLeft = null;
		long totalSecondsLeft = 0;
		long totalMinLeft = 0;
		long totalHoursLeft = 0;
		long daysLeft = 0;
		long hoursLeft = 0;
		long minutesLeft = 0;
		long secondsLeft = 0;
		
		// An end time now or in the past leaves the result null, so callers must handle null.
		if (timeLeft > 0)
		{
			totalSecondsLeft = timeLeft / MILLISEC_IN_SEC;
			totalMinLeft = totalSecondsLeft / SEC_IN_MIN;
			totalHoursLeft = totalMinLeft / MIN_IN_HOUR;
			
			daysLeft = totalHoursLeft / HOURS_IN_DAY;
			hoursLeft = totalHoursLeft % HOURS_IN_DAY;
			// Minutes left after removing whole hours and days; for 90,061,000 ms: 90,061 s, 1,501
			// min, 25 h, so 1 day, 1 h, 1501 - (60 + 1440) = 1 min and 1 s, giving "1 Tage 1h".
			minutesLeft = totalMinLeft - (hoursLeft * MIN_IN_HOUR + daysLeft * HOURS_IN_DAY * MIN_IN_HOUR);
			secondsLeft = totalSecondsLeft % SEC_IN_MIN;
			tmpTimeLeft = formatTimeLeft(daysLeft, hoursLeft, minutesLeft, secondsLeft);
		}
		return tmpTimeLeft;
	}
	
	public static String formatTimeLeft(long daysLeft, long hoursLeft, long minutesLeft, long secondsLeft)
	{
		String result;
		// Only the largest nonzero unit and the one below it are shown; 0 h 5 min 3 s gives "5m
		// 3s".
		if (daysLeft > 0)
		{
			result = String.format("%d Tage %dh", daysLeft, hoursLeft);
		}
		else
		{
			if (hoursLeft > 0)
			{
				result = String.format("%dh %dm", hoursLeft, minutesLeft);
			}
			else if (minutesLeft > 0)
			{
				result = String.format("%dm %ds", minutesLeft, secondsLeft);
			}
			else
			{
				result = String.format("%ds", secondsLeft);
			}
		}
		return result;
	}
	
}
