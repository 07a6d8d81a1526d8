/*
 * Static helpers for calendar arithmetic, date comparison, date parsing and formatting, and
 * duration parsing. Methods taking a Calendar, such as setStartOfDay, setEndOfDay, moveToMonday,
 * addInterval and copyDate, change their argument in place, and addInterval also returns it.
 * parseDuration reads the length of a working day and week from the configuration held by
 * ServiceRegistry and passes them to toSeconds, which splits text such as "1w 2d 3h 4m". Each
 * parse or format call builds its own SimpleDateFormat, so no formatter is shared between calls.
 */
package com.obvelin.jira.core;

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class for dates
 */
public class DateUtils {

	public static final String SHORT_DATE_FORMAT = "dd/MM/yy";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String COMPACT_DATE_TIME_FORMAT = "yyyyMMddHHmmss";

	/**
	 * Returns true if it is midnight
	 */
	public static boolean isMidnight(Calendar date) {
		return date.get(HOUR_OF_DAY) == 0 && date.get(MINUTE) == 0 && date.get(SECOND) == 0;
	}

	/**
	 * Only a time of exactly 00:00:00 is changed, moving it to 23:59:59 on the same day;
	 * milliseconds are left as they were.
	 */
	public static void adjustMidnightToEndOfDay(Calendar date) {
		if (isMidnight(date)) {
			date.set(SECOND, 59);
			date.set(MINUTE, 59);
			date.set(HOUR_OF_DAY, 23);
		}
	}

	/**
	 * Only second, minute and hour are reset; milliseconds keep their previous value.
	 */
	public static void setStartOfDay(Calendar date) {
		date.set(SECOND, 0);
		date.set(MINUTE, 0);
		date.set(HOUR_OF_DAY, 0);
	}

	/**
	 * Sets the date to 23:59:59
	 */
	public static void setEndOfDay(Calendar date) {
		// Goes to midnight, adds one day, then steps back one second, so 14:30:10 on 5 March
		// becomes 23:59:59 on 5 March; milliseconds are not touched.
		date.set(SECOND, 0);
		date.set(MINUTE, 0);
		date.set(HOUR_OF_DAY, 0);
		date.add(Calendar.DAY_OF_YEAR, 1);
		date.add(Calendar.SECOND, -1);
	}

	public static boolean isEndOfDay(Calendar time) {
		return time.get(Calendar.SECOND) == 59 && time.get(Calendar.MINUTE) == 59 && time.get(HOUR_OF_DAY) == 23;
	}

	/**
	 * @return the earlier date
	 */
	public static Date minDate(Date d1, Date d2) {
		// A null d2 returns d1, which may itself be null, and a null d1 returns d2; equal dates
		// return d1.
		if (d2 == null)
			return d1;
		if (d1 != null && d2.compareTo(d1) >= 0)
			return d1;
		else
			return d2;
	}

	/**
	 * Nulls and unparseable strings sort first: a null or unparseable d1 gives -1 whatever d2 is,
	 * and an unparseable d2 gives 1 once d1 has parsed.
	 */
	public static int compareDateStrings(String d1, String d2, String format) {
		if (d2 == null && d1 == null) {
			return 0;
		} else if (d1 == null) {
			return -1;
		} else if (d2 == null) {
			return 1;
		} else {
			Date date1 = parseDate(d1, format);
			if (date1 == null) {
				return -1;
			} else {
				Date date2 = parseDate(d2, format);
				return date2 == null ? 1 : date1.compareTo(date2);
			}
		}
	}

	/**
	 * Null handling mirrors minDate, and equal calendars return d1.
	 */
	public static Calendar maxCalendar(Calendar d1, Calendar d2) {
		if (d2 == null)
			return d1;
		if (d1 != null && d2.compareTo(d1) <= 0)
			return d1;
		else
			return d2;
	}

	/**
	 * @return the earlier of the two dates; if one is null, the other
	 */
	public static Calendar minCalendar(Calendar d1, Calendar d2) {
		if (d2 == null)
			return d1;
		if (d1 == null)
			return d2;
		return d2.compareTo(d1) >= 0 ? d1 : d2;
	}

	/**
	 * @return the later date
	 */
	public static Date maxDate(Date d1, Date d2) {
		if (d2 == null)
			return d1;
		if (d1 == null)
			return d2;
		return d2.compareTo(d1) <= 0 ? d1 : d2;
	}

	/**
	 * Expects hours and minutes split by a colon, so "08:30" gives 8*60+30 = 510; text without a
	 * colon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public static int toMinutes(String HHmm) {
		String[] t = HHmm.split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	/**
	 * Compares times in the format HH:mm
	 */
	public static int compareTimes(String HHmm1, String HHmm2) {
		// The sign follows comparator rules, so "09:00" against "08:30" gives 540-510 = 30.
		int i1 = toMinutes(HHmm1);
		int i2 = toMinutes(HHmm2);
		return (i1 - i2);
	}

	public static Calendar toCalendar(Date date) {
		if (date == null)
			return null;
		// The result uses the default time zone and locale.
		Calendar result = Calendar.getInstance();
		result.setTime(date);
		return result;
	}

	/**
	 * Moves a weekend date forward to Monday; any other date to the Monday of
	 * its week.
	 */
	public static void moveToMonday(Calendar date) {
		// Weekdays move within the calendar's current week, so the direction depends on its first
		// day of week; Saturday moves forward two days and Sunday one day.
		int i = date.get(Calendar.DAY_OF_WEEK);
		if (i == Calendar.SATURDAY)
			date.add(Calendar.DAY_OF_WEEK, 2);
		else if (i == Calendar.SUNDAY)
			date.add(Calendar.DAY_OF_WEEK, 1);
		else
			date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
	}

	/**
	 * Difference in seconds from cal1 to cal2.
	 * 
	 */
	public static long secondsBetween(Calendar cal1, Calendar cal2) {
		// Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
		return (cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 1000;
	}

	/**
	 * @return the duration in seconds
	 */
	public static int parseIntervalSeconds(String interval) {
		// Leading digits give the amount and the first letter after them gives the unit, so "15m"
		// gives 900 and "2 h" gives 7200. A bare number such as "45" falls through to the default
		// of 300 seconds, and text without leading digits throws NumberFormatException.
		int pos = interval.length();
		for (int i = 0; i < interval.length(); i++) {
			char ch = interval.charAt(i);
			if (!Character.isDigit(ch)) {
				pos = i;
				break;
			}
		}
		int periodLength = Integer.parseInt(interval.substring(0, pos));
		String periodType = interval.substring(pos).trim();
		if (!periodType.isEmpty()) {
			switch (Character.toLowerCase(periodType.charAt(0))) {
			case 's':
				return periodLength;
			case 'm':
				return periodLength * 60;
			case 'h':
				return periodLength * 3600;
			default:
				throw new RuntimeException("Unknown interval unit: " + interval);
			}
		}
		return 300;
	}

	public static Calendar addInterval(Calendar date, String interval) {
		// A leading "-" negates the amount, so "-2w" subtracts 14 days.
		String trimmed = interval.trim();
		int sign = 1;
		if (trimmed.startsWith("-")) {
			sign = -1;
			trimmed = trimmed.substring(1);
		}
		if (trimmed.startsWith("+")) {
			sign = 1;
			trimmed = trimmed.substring(1);
		}

		// If every character is a digit, pos stays -1 and substring throws, so a unit letter is
		// required.
		int pos = -1;
		for (int i = 0; i < trimmed.length(); i++) {
			char ch = trimmed.charAt(i);
			if (!Character.isDigit(ch)) {
				pos = i;
				break;
			}
		}
		int periodLength = Integer.parseInt(trimmed.substring(0, pos));
		periodLength *= sign;
		String periodType = trimmed.substring(pos);
		if (periodType != null) {
			// The units are s for seconds, h for hours, d for days, m for months and w for weeks;
			// any other letter throws.
			switch (Character.toLowerCase(periodType.charAt(0))) {
			case 's':
				date.add(Calendar.SECOND, periodLength);
				break;
			case 'h':
				date.add(Calendar.HOUR_OF_DAY, periodLength);
				break;
			case 'd':
				date.add(Calendar.DAY_OF_MONTH, periodLength);
				break;
			case 'm': {
				// Days above 28 are clamped to the current month's length before the month is
				// added, and Calendar.add then pins the day to the target month, so 31 January
				// plus "1m" gives the last day of February.
				int day = date.get(Calendar.DAY_OF_MONTH);
				if (day > 28) {
					int max = date.getActualMaximum(Calendar.DAY_OF_MONTH);
					// clamps the day to the length of the month
					date.set(Calendar.DAY_OF_MONTH, Math.min(day, max));
				}
				date.add(Calendar.MONTH, periodLength);
				break;
			}
			case 'w':
				date.add(Calendar.DAY_OF_MONTH, periodLength * 7);
				break;
			default:
				throw new RuntimeException("Unknown interval unit: " + trimmed);
			}
		}
		return date;
	}

	/**
	 * Copies year, month and day of month from source to target.
	 */
	public static void copyDate(Calendar source, Calendar target) {
		// Only year, month and day are copied, so the target keeps its time of day.
		if (source == target) {
			return;
		}
		target.set(Calendar.YEAR, source.get(Calendar.YEAR));
		target.set(Calendar.MONTH, source.get(Calendar.MONTH));
		target.set(Calendar.DATE, source.get(Calendar.DATE));
	}

	/**
	 * @return true if calendar1 is in the same month as calendar2 and on the
	 *         same day or later
	 */
	public static boolean isSameMonthFrom(Calendar calendar1, Calendar calendar2) {
		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
				&& calendar1.get(Calendar.DATE) >= calendar2.get(Calendar.DATE);
	}

	/**
	 * Null, empty or the literal "null" give null. A day is the configured total hours times 3600
	 * seconds, and a week is that day times the configured week days when isExtended, else seven
	 * days; 8 hours and 5 days give 28800 and 144000.
	 */
	public static Long parseDuration(String text, boolean isExtended, boolean allowFractions) {

		if (text == null || text.length() == 0 || "null".equals(text))
			return null;

		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		long day = (long) (config.getTotalHours(allowFractions) * 3600);
		long week = (isExtended ? config.getWeekDays(allowFractions) : 7) * day;
		return toSeconds(text, day, week);
	}

	/**
	 * Units are consumed in the order w, d, h, m, each amount being the text before its letter, so
	 * "1w 2d 3h 4m" with day 28800 and week 144000 gives 144000+57600+10800+240 = 212640. If
	 * nothing was added, the remaining text is read as plain seconds, so "90" gives 90.
	 */
	public static long toSeconds(String text, long day, long week) {
		long result = 0;
		String tail = text.toLowerCase();
		int index = tail.indexOf(("w"));
		if (index > -1) {
			result += Long.parseLong(tail.substring(0, index).trim()) * week;
			if (tail.length() > index + 1) {
				tail = tail.substring(index + 1);
			} else {
				tail = "";
			}
		}
		index = tail.indexOf(("d"));
		if (index > -1) {
			result += Long.parseLong(tail.substring(0, index).trim()) * day;
			if (tail.length() > index + 1) {
				tail = tail.substring(index + 1);
			} else {
				tail = "";
			}
		}
		index = tail.indexOf(("h"));
		if (index > -1) {
			result += Long.parseLong(tail.substring(0, index).trim()) * 3600;
			if (tail.length() > index + 1) {
				tail = tail.substring(index + 1);
			} else {
				tail = "";
			}
		}
		index = tail.indexOf(("m"));
		if (index > -1) {
			result += Long.parseLong(tail.substring(0, index).trim()) * 60;
		}
		if (result == 0 && tail.length() != 0) {
			return Long.parseLong(tail);
		}
		return result;
	}

	public static Date parseDate(String timestamp, String format) {
		// Parsing with a ParsePosition returns null instead of throwing on unparseable input, and
		// any text after a valid prefix is ignored.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.parse(timestamp, new ParsePosition(0));
	}

	public static Calendar parseCalendar(String timestamp, String format) {
		return toCalendar(parseDate(timestamp, format));
	}

	public static String formatDate(Date date, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}

	/**
	 * Returns the current date and time in yyyy-MM-dd HH:mm:ss format
	 */
	public static String currentTimestamp() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtils.DATE_TIME_FORMAT);
		return dateFormat.format(new Date());
	}

	/**
	 * Null or empty input gives null rather than an empty array, and entries that fail to parse
	 * are null in the result.
	 */
	public static Date[] parseDates(String[] dates, String format) {
		if (dates == null || dates.length <= 0) {
			return null;
		}
		Date[] results = new Date[dates.length];

		for (int i = 0; i < dates.length; i++) {
			results[i] = DateUtils.parseDate(dates[i], format);
		}
		return results;
	}

	public static Calendar calendarFromMillis(long ms) {
		// The result uses the default time zone.
		Calendar due2 = Calendar.getInstance();
		due2.setTimeInMillis(ms);
		return due2;
	}

	public static boolean matchesDayOfWeek(long time, String[] daysOfWeek) {
		boolean result = false;
		try {
			// Pattern "u" gives 1 for Monday through 7 for Sunday; Sunday is remapped to 0, so
			// entries are matched as "0" to "6" and a Wednesday matches "3". Any exception, such
			// as a null array, is printed and the result found so far is returned.
			SimpleDateFormat sdf = new SimpleDateFormat("u");// day number of week, 1 = Monday .. 7 = Sunday
			int dayOfWeek = 0;
			dayOfWeek = Integer.parseInt(sdf.format(new Date(time)));
			if (dayOfWeek == 7)
				dayOfWeek = 0; // Sunday is 0
			for (String day : daysOfWeek) {
				if (day.equals(dayOfWeek + "")) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
