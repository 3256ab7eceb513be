/*
 * Converts dates between string formats, checks expiry and turns past times into relative text
 * such as "2 hours ago". The four formatters are shared static objects; the parsing paths set a
 * formatter's time zone to UTC before parsing, so input strings are read as UTC times. Callers
 * pass "0" to mean no date: isExpired treats it as expired, and relativeTimeFromString returns
 * "N/A" for it.
 */
package com.aldezo.main.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
	/**
	 * The UTC time zone set by parseDate, relativeTimeFromString or parseTimestamp stays on a
	 * shared formatter and so also applies to its later format calls.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	public static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
	public static final SimpleDateFormat monthNameDateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.CANADA);
	
	/**
	 * Returns a parsed Date or throws IllegalArgumentException, both for null input and for any
	 * parse failure.
	 */
	private static Date parseDate(String date, SimpleDateFormat formatter) {
		Date d;
		if (date == null) {
			throw new IllegalArgumentException("date cannot be null");
		} else {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                d = formatter.parse(date);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException("date is not a valid date string");
            }
        }
		return d;
	}
	
    public static String toMonthNameDate(String isoDate) {
        Date date = null;
        try {
            date = dateFormat.parse(isoDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return monthNameDateFormat.format(date);
    }
	
    public static String toIsoDate(String monthNameDate) {
        Date date = null;
        try {
            date = monthNameDateFormat.parse(monthNameDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateFormat.format(date);
    }
    
	/**
	 * The expiry string is compact UTC yyyyMMddHHmmss; an expiry at 12:00:00 is still live at
	 * 12:04:59 and counts as expired only once more than five minutes have passed after it.
	 */
	public static boolean isExpired(String expiry) {
		if (expiry.equalsIgnoreCase("0")) {
			return true;
		} else {
			Date until = parseDate(expiry, compactDateTimeFormat);
			Date now = new Date();
			// expired only once more than 5 minutes have passed since the expiry time
			long fiveMinInMs = 1000 * 60 * 5;
			if (now.getTime() - until.getTime() > fiveMinInMs) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static Date toDate(Long date) {
		return new Date(date);
	}
	private static String relativeTimeText(Date date, boolean allowNowTerm){
		// Hours and minutes are truncated, so a date 95 minutes back gives hours 1 and minutes 35
		// and reads "1 hour ago".
		Long diff=(System.currentTimeMillis()-date.getTime());

		Long hours =(diff/(1000 * 60 * 60));
		Long minutes =((diff/(1000 * 60)) % 60);
		String relativeTime;

		Calendar today = Calendar.getInstance();
		long msSinceStartOfDay = ((today.get(Calendar.HOUR_OF_DAY) * 60L + today.get(Calendar.MINUTE)) * 60 + today.get(Calendar.SECOND)) * 1000 + today.get(Calendar.MILLISECOND);
		// msSinceStartOfDay is the time since midnight; e.g. at 10:30, more than 10.5 up to 34.5
		// hours back is "Yesterday" and more than 34.5 shows the full date.
		if(diff > msSinceStartOfDay + 24 * 60 * 60 * 1000L){
			relativeTime = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(date);
		}
		else if(diff > msSinceStartOfDay){
			relativeTime = String.format("Yesterday at %s", new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date));
		} else if(hours >= 1) {
			if(hours==1)
				relativeTime = String.format("%d hour ago", hours);
			else
				relativeTime = String.format("%d hours ago", hours);
		} else if(minutes==0) {
			// A difference under one minute yields "now" or "a few moments ago", depending on
			// allowNowTerm.
			if(allowNowTerm)
				relativeTime ="now";
			else
				relativeTime ="a few moments ago";
		} else if(minutes==1)
			relativeTime = String.format("%d minute ago", minutes);
		else
			relativeTime = String.format("%d minutes ago", minutes);
		return relativeTime;
	}
	/**
	 * Invalid strings other than "0" make parseDate throw IllegalArgumentException.
	 */
	public static String relativeTimeFromString(String dateString, SimpleDateFormat format, boolean allowNowTerm) {
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		if(!dateString.equalsIgnoreCase("0"))
			return relativeTimeText(parseDate(dateString, format), allowNowTerm);

		return "N/A";
	}
	/**
	 * The formatter only has its time zone set here; the millis are turned straight into a Date.
	 */
	public static String relativeTimeFromMillis(Long dateInMillis, SimpleDateFormat format, boolean allowNowTerm) {
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return relativeTimeText(toDate(dateInMillis), allowNowTerm);
	}

	/**
	 * Returns 0 when the string does not parse.
	 */
	public static long parseTimestamp(String timestamp) {
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return dateTimeFormat.parse(timestamp).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
