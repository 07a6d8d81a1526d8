package com.obvelin.jira.plugins;

import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A work calendar.
 * <p>
 * The content of a work calendar is as follows:
 * <p>
 * <br>
 * Primary work day IDs
 * <br>
 * Secondary work day IDs
 * <br>
 * Weekend days - [6;0]
 * <br>
 * Daily schedule - [8:00-12:00;14:00-18:00]
 * <br>
 * Whether the daily schedule is enabled
 * <br>
 * Color
 */
public class WorkCalendar {
	public static final String NO_VALUE = "-1";
	private static final Long[] EMPTY_IDS = new Long[0];
	private static final int[] EMPTY_DAYS = new int[0];
	private static final int[] DEFAULT_WEEKEND = new int[] { 6, 0 };
	private static final String[] DEFAULT_SCHEDULE = new String[] { "8:00-12:00", "14:00-18:00" };
	private static final Pattern TIME_RANGE_PATTERN = Pattern.compile("[0-9]+:[0-9]+-[0-9]+:[0-9]+");
	private static final String DEFAULT_COLOR = "F4F4F4;100";
	private static final Pattern COLOR_PATTERN = Pattern.compile("[a-fA-F0-9]+:[0-9]");

	/** Optional label. */
	private String label = "";

	/** ID of the holder of this work calendar. */
	private String taskId;

	/** Optional note. */
	private String note;

	/** Indicate whether this calendar is enabled. */
	private boolean enabled;

	/**
	 * Primary work day IDs.
	 */
	private Long[] primaryIds;
	/**
	 * Secondary work day IDs.
	 */
	private Long[] secondaryIds;

	/**
	 * Primary work days, built lazily from the IDs.
	 */
	private Date[] primaryDates;
	/**
	 * Secondary work days, built lazily from the IDs.
	 */
	private Date[] secondaryDates;

	/**
	 * Indicate whether secondary work days are enabled.
	 */
	private boolean secondaryEnabled;

	/**
	 * Weekend days. <br>
	 * Example: [6;0]
	 */
	private int[] weekendDays;

	/**
	 * Indicated whether day schedule is enabled.
	 */
	private boolean scheduleEnabled;

	/**
	 * Working hours for each day. <br>
	 * Example: "8:00-12:00", "14:00-18:00"
	 */
	private String[] dailySchedule;

	/**
	 * Color and transparency. <br>
	 * Example: "F4F4F4;100"
	 */
	private String color;

	/**
	 * Leaves taskId and note null and enabled false. The other constructor sets note to "".
	 */
	public WorkCalendar() {
		primaryIds = EMPTY_IDS;

		secondaryIds = EMPTY_IDS;
		secondaryEnabled = false;

		weekendDays = DEFAULT_WEEKEND;
		scheduleEnabled = false;
		dailySchedule = DEFAULT_SCHEDULE;
		color = DEFAULT_COLOR;
	}

	/**
	 * Create a work calendar.
	 * 
	 * @param holderId
	 *            ID of the holder of this work calendar.
	 */
	public WorkCalendar(String holderId) {
		taskId = holderId;
		note = "";
		enabled = false;

		primaryIds = EMPTY_IDS;

		secondaryIds = EMPTY_IDS;
		secondaryEnabled = false;

		weekendDays = DEFAULT_WEEKEND;
		scheduleEnabled = false;
		dailySchedule = DEFAULT_SCHEDULE;
		color = DEFAULT_COLOR;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String holderId) {
		this.taskId = holderId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Retrieve primary work day IDs.
	 * 
	 * @return An array of work day IDs.
	 */
	public Long[] getPrimaryIds() {
		if (primaryIds == null) {
			return EMPTY_IDS;
		}
		return primaryIds;
	}

	public void setPrimaryIds(Long[] primaryIds) {
		this.primaryIds = primaryIds;
		// Clears the cached dates so the next getPrimaryDates call rebuilds them from these IDs.
		primaryDates = null;
	}

	public void parsePrimaryIds(String value) {
		String temp = stripBrackets(value);
		if (temp.length() == 0) {
			setPrimaryIds(EMPTY_IDS);
		} else {
			// For example, "[12;34]" becomes "12;34" and parses to {12, 34]. Commas are accepted
			// as separators too.
			setPrimaryIds(StringUtil.parseLongs(temp.split("[,;]")));
		}
	}

	/**
	 * Retrieve secondary work day IDs.
	 * 
	 * @return An array of work day IDs.
	 */
	public Long[] getSecondaryIds() {
		if (secondaryIds == null) {
			return EMPTY_IDS;
		}
		return secondaryIds;
	}

	public void setSecondaryIds(Long[] secondaryIds) {
		this.secondaryIds = secondaryIds;
		secondaryDates = null;
	}

	private String stripBrackets(String temp) {
		// Null or empty input yields "", which callers treat as no IDs.
		if (temp == null || temp.length() == 0)
			return "";

		temp = StringUtil.trimPrefixSuffix(temp, "[", "]");
		temp = StringUtil.trimSeparator(temp, ";");
		return temp;
	}

	public void parseSecondaryIds(String value) {
		String temp = stripBrackets(value);
		if (temp.length() == 0) {
			setSecondaryIds(EMPTY_IDS);
		} else {
			setSecondaryIds(StringUtil.parseLongs(temp.split("[,;]")));
		}
		secondaryDates = null;
	}

	public String formatPrimaryIds() {
		return formatIds(getPrimaryIds());
	}

	public String formatSecondaryIds() {
		return formatIds(getSecondaryIds());
	}

	public WorkCalendar merge(WorkCalendar other) {
		// The daily schedule comes from the other calendar only when this one has its schedule
		// enabled. Weekend days come from it only when secondary days are enabled. Against their
		// names, getEffectiveWeekendCalendar follows the daily schedule inheritance and
		// getEffectiveDailyCalendar the weekend one, as saveCalendarInContext uses them.
		if (isScheduleEnabled()) {
			WorkCalendar cal = CalendarJsonUtil.getEffectiveWeekendCalendar(other);
			setDailySchedule(cal.getDailySchedule());
		}

		if (isSecondaryEnabled()) {
			WorkCalendar cal = CalendarJsonUtil.getEffectiveDailyCalendar(other);
			setWeekendDays(cal.getWeekendDays());
		}

		// The new secondary set is the other calendar's secondary IDs plus this calendar's, minus
		// this calendar's primary IDs. It must be computed first because the primary step below
		// reads it back through getSecondaryIds.
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Long id : other.getSecondaryIds()) {
			ids.add(id);
		}

		for (Long id : getSecondaryIds()) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}

		for (Long id : getPrimaryIds()) {
			if (ids.contains(id)) {
				// id is a Long, so this is remove(Object). Unboxing it would call remove(int) and
				// delete by index instead.
				ids.remove(id);
			}
		}
		setSecondaryIds(ids.toArray(new Long[ids.size()]));

		// The new primary set is both calendars' primary IDs minus the merged secondary set. For
		// example, with other primary [1], other secondary [2], this primary [2] and this
		// secondary [3], the result is secondary [3] and primary [1;2].
		ids = new ArrayList<Long>();

		for (Long id : other.getPrimaryIds()) {
			ids.add(id);
		}

		for (Long id : getPrimaryIds()) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}

		for (Long id : getSecondaryIds()) {
			if (ids.contains(id)) {
				ids.remove(id);
			}
		}
		setPrimaryIds(ids.toArray(new Long[ids.size()]));

		// The color is always taken from the other calendar.
		setColor(other.getColor());

		return this;
	}

	private static String formatIds(Long[] ids) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		if (ids != null && ids.length > 0) {
			// Sorts the given array in place, so formatting reorders the calendar's stored ID
			// array. For example, {30, 10} gives "[10;30]", and no IDs gives "[]".
			Arrays.sort(ids, new Comparator<Long>() {
				public int compare(Long o1, Long o2) {
					return o1.compareTo(o2);
				}
			});
			for (int i = 0; i < ids.length; i++) {
				// The length is already 1 after "[", so a separator is added only after the first
				// ID.
				if (builder.length() > 1) {
					builder.append(";");
				}
				builder.append(ids[i]);
			}
		}
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Retrieves secondary work days.
	 * 
	 * @return An array of secondary work days.
	 */
	public Date[] getSecondaryDates() {
		// The cache is built once and reset only by the ID setters. Each ID is read as
		// milliseconds since the epoch.
		if (secondaryDates == null) {
			try {
				Long[] ids = getSecondaryIds();
				secondaryDates = new Date[ids.length];
				for (int i = 0; i < ids.length; i++) {
					secondaryDates[i] = new Date(ids[i]);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				secondaryDates = new Date[0];
			}
		}
		return secondaryDates;
	}

	/** Retrieves primary work days. */
	public Date[] getPrimaryDates() {
		if (primaryDates == null) {
			try {
				Long[] ids = getPrimaryIds();
				primaryDates = new Date[ids.length];
				for (int i = 0; i < ids.length; i++) {
					primaryDates[i] = new Date(ids[i]);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				primaryDates = new Date[0];
			}
		}
		return primaryDates;
	}

	/**
	 * Join all strings with semicolons as separators.
	 * 
	 * @param strings
	 *            Source strings.
	 * @return Joined string.
	 */
	public String joinStrings(String[] strings) {
		StringBuilder builder = new StringBuilder();
		// Unlike formatIds, this adds no brackets. Null or empty input gives "", and {6, 0} gives
		// "6;0".
		if (strings != null && strings.length > 0) {
			for (int i = 0; i < strings.length; i++) {
				if (builder.length() > 0) {
					builder.append(";");
				}
				builder.append(strings[i]);
			}
		}
		return builder.toString();
	}

	/**
	 * Join all integers with semicolons as separators.
	 * 
	 * @param ints
	 *            Source integer array.
	 * @return Joined string.
	 */
	public String joinInts(int[] ints) {
		StringBuilder builder = new StringBuilder();
		if (ints != null && ints.length > 0) {
			for (int i = 0; i < ints.length; i++) {
				if (builder.length() > 0) {
					builder.append(";");
				}
				builder.append(ints[i]);
			}
		}
		return builder.toString();
	}

	/**
	 * Indicate whether secondary work days are enabled.
	 * 
	 * @return <code>true</code> means secondary work days are enabled.
	 *         <code>false</code> otherwise.
	 */
	public boolean isSecondaryEnabled() {
		return secondaryEnabled;
	}

	public void setSecondaryEnabled(boolean secondaryEnabled) {
		this.secondaryEnabled = secondaryEnabled;
	}

	/**
	 * Retrieve week-end settings.
	 * 
	 * @return week-end settings.
	 */
	public int[] getWeekendDays() {
		return weekendDays;
	}

	public void parseWeekendDays(String value) {
		if (value != null) {
			// An empty value splits to a single blank entry, which clears the weekend days to
			// none. A null value leaves them unchanged.
			String temp = stripBrackets(value);
			setWeekendDaysFromStrings(temp.split("[,;]"));
		}
	}

	public void setWeekendDays(int[] days) {
		weekendDays = days;
	}

	public void setWeekendDaysFromStrings(String[] days) {
		weekendDays = new int[days.length];
		for (int i = 0; i < days.length; i++) {
			// Surrounding quotes are stripped. One blank entry discards the whole setting, and a
			// non-numeric entry throws NumberFormatException.
			String day = StringUtil.trimSeparator(days[i], "\"");
			if (day.length() == 0) {
				GanttLog.debug("Wrong week-end setting: " + days + " on " + i);
				weekendDays = EMPTY_DAYS;
				return;
			}
			weekendDays[i] = Integer.parseInt(day);
		}
	}

	/**
	 * Formats the week-end days joined by semicolons.
	 * 
	 * @return week-end settings.
	 */
	public String formatWeekendDays() {
		return joinInts(getWeekendDays());
	}

	public boolean isScheduleEnabled() {
		return scheduleEnabled;
	}

	public void setScheduleEnabled(boolean scheduleEnabled) {
		this.scheduleEnabled = scheduleEnabled;
	}

	public String[] getDailySchedule() {
		return dailySchedule;
	}

	public String formatDailySchedule() {
		return joinStrings(getDailySchedule());
	}

	/**
	 * Sets the daily schedule if every entry has the form "hh:mm-hh:mm";
	 * otherwise logs the error and keeps the current schedule.
	 * 
	 * @param schedule
	 *            Time ranges such as "08:00-12:00".
	 */
	public void setDailySchedule(String[] schedule) {
		// All or nothing: one malformed range keeps the current schedule. Hour and minute values
		// are not range-checked, so "25:99-1:00" is accepted.
		for (String time1 : schedule) {
			String[] temp = time1.split("-");
			if (temp.length != 2) {
				GanttLog.debug("DailySchedule Error: " + schedule);
				return;
			}

			for (String temp2 : temp) {
				String[] temp3 = temp2.split(":");
				if (temp3.length != 2) {
					GanttLog.debug("DailySchedule Error: " + schedule);
					return;
				}
				try {
					Integer.parseInt(temp3[0]);
					Integer.parseInt(temp3[1]);
				} catch (NumberFormatException e) {
					GanttLog.debug("DailySchedule Error: " + schedule);
					return;
				}
			}
		}
		dailySchedule = schedule;
	}

	public void parseDailySchedule(String value) {
		// Values that fail the pattern check are ignored silently and the current schedule is
		// kept.
		if (value == null || !isValidSchedule(value)) {
			return;
		}
		String temp = StringUtil.trimSeparator(value, ";");
		String[] ranges = temp.split("[,;]");
		setDailySchedule(ranges);
	}

	private boolean isValidSchedule(String value) {
		if (value == null || value.length() < 2) {
			return false;
		}
		String temp = StringUtil.trimSeparator(value, ";");
		String[] ranges = temp.split("[,;]");
		for (String str : ranges) {
			Matcher matcher = TIME_RANGE_PATTERN.matcher(str);
			// These checks together require the whole piece to match, not just a substring.
			if (!(matcher.find() && matcher.start() == 0 && matcher.end() == str.length()))
				return false;
		}
		return true;
	}

	public String[] getSortedDailySchedule() {
		if (dailySchedule == null)
			return null;

		// Sorts the stored array itself, so the instance keeps the new order.
		Arrays.sort(dailySchedule, new Comparator<String>() {

			public int compare(String o1, String o2) {
				String[] od1 = o1.split("-");
				String[] od2 = o2.split("-");

				int result = compareTimes(od1[0], od2[0]);
				if (result == 0) {
					result = compareTimes(od1[1], od2[1]);
				}
				return result;
			}

			public int compareTimes(String o1, String o2) {
				String[] od1 = o1.split(":");
				String[] od2 = o2.split(":");

				int h1 = Integer.parseInt(od1[0]);
				int n1 = Integer.parseInt(od1[1]);

				int h2 = Integer.parseInt(od2[0]);
				int n2 = Integer.parseInt(od2[1]);

				// Compares numerically by start hour and minute, then by end. A string sort would
				// put "14:00-18:00" before "8:00-12:00".
				if (h2 < h1)
					return 1;
				else if (h2 > h1)
					return -1;
				else {
					if (n2 < n1)
						return 1;
					else if (n2 > n1)
						return -1;
				}
				return 0;
			}
		});
		return dailySchedule;
	}

	/**
	 * Calculate the hours in the daily schedule.
	 * 
	 * @return The hours in the daily schedule.
	 */
	public float getDailyHours() {

		float daily = 0, num = 0;
		String[] array = getDailySchedule();
		if (array != null && array.length > 0) {
			for (int i = 0; i < array.length; i++) {
				String[] ds = array[i].split("-");
				// Entries without exactly one '-' are skipped.
				if (ds.length == 2) {
					int x = DateUtils.compareTimes(ds[1], ds[0]);
					daily += x;
				}
			}
			// Minutes are converted to hours rounded to two decimals. The default schedule gives
			// 480 minutes, which is 8.0 hours, and 100 minutes gives 1.67.
			num = Math.round(daily / 60f * 100) / 100f;
		}
		return num;
	}
}
