/*
 * Describes a work calendar: weekday numbers treated as week-ends, daily working ranges such as
 * "8:00-12:00", a color, and extra included and excluded days held as epoch-millisecond ids. The
 * parse methods read comma- or semicolon-separated text, and the format methods write it back. The
 * Date arrays are lazily built caches, and the id setters clear them. merge folds another
 * calendar's settings into this one and returns this one.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.greenhopper.CalendarUtil;
import com.obvelin.jira.greenhopper.StringLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkCalendar
{
	public static final String noneId = "-1";

	private static final Long[] emptyLongs = new Long[0];
	private static final int[] emptyInts = new int[0];
	private static final int[] defaultWeekEnds = new int[]{ 6, 0 }; // Saturday, Sunday

	private static final String[] defaultSchedules = new String[]{ "8:00-12:00", "14:00-18:00" };
	private static final Pattern scheduleRangePattern = Pattern.compile("[0-9]+:[0-9]+-[0-9]+:[0-9]+");

	private static final String defaultColor = "F4F4F4;100";
	private static final Pattern colorPattern = Pattern.compile("[a-fA-F0-9]+:[0-9]");

	private String source, label = "", key;
	private boolean readOnly;
	private String color;
	private Long[] includedIds;
	private Long[] excludedIds;
	/**
	 * Caches derived from the id arrays. A null value means the cache is stale and is rebuilt on
	 * the next get.
	 */
	private Date[] includedDates, excludedDates;

	private boolean overrideWeekEnds;
	private int[] weekEnds;

	private boolean overrideSchedule;
	private String[] dailySchedules;

	public WorkCalendar()
	{
		includedIds = emptyLongs;
		excludedIds = emptyLongs;

		overrideWeekEnds = false;
		// The static default arrays are assigned, not copied, so every calendar left on defaults
		// shares them.
		weekEnds = defaultWeekEnds;

		overrideSchedule = false;
		dailySchedules = defaultSchedules;

		color = defaultColor;
	}

	public WorkCalendar(String key)
	{
		this.key = key;
		source = "";

		readOnly = false;
		includedIds = emptyLongs;
		excludedIds = emptyLongs;

		overrideWeekEnds = false;
		weekEnds = defaultWeekEnds;

		overrideSchedule = false;
		dailySchedules = defaultSchedules;

		color = defaultColor;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public String getLabel()
	{
		return this.label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getKey()
	{
		return this.key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public String getColor()
	{
		return this.color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public Long[] getIncludedIds()
	{
		if (this.includedIds == null)
		{
			return emptyLongs;
		}
		else
		{
			return includedIds;
		}
	}

	public void setIncludedIds(Long[] values)
	{
		this.includedIds = values;
		this.includedDates = null;
	}

	/**
	 * Null or empty text gives no ids. Otherwise the normalized text is split on commas or
	 * semicolons, and each part is converted by StringLists.toLongs.
	 */
	public void parseIncludedIds(String values)
	{
		String value = normalize(values);
		if (value.length() == 0)
		{
			setIncludedIds(emptyLongs);
		}
		else
		{
			String[] vv = value.split("[,;]");
			setIncludedIds(StringLists.toLongs(vv));
		}
	}

	public Long[] getExcludedIds()
	{
		if (this.excludedIds == null)
		{
			return emptyLongs;
		}
		else
		{
			return excludedIds;
		}
	}

	public void setExcludedIds(Long[] values)
	{
		this.excludedIds = values;
		this.excludedDates = null;
	}

	/**
	 * Returns "" for null or empty input. Otherwise passes the text through StringLists.unwrap
	 * with the bracket pair, then StringLists.trim with ";".
	 */
	private String normalize(String values)
	{
		if (values == null || values.length() == 0)
		{
			return "";
		}
		else
		{
			String value = StringLists.unwrap(values, "[", "]");
			return StringLists.trim(value, ";");
		}
	}

	public void parseExcludedIds(String values)
	{
		String value = normalize(values);
		if (value.length() == 0)
		{
			setExcludedIds(emptyLongs);
		}
		else
		{
			setExcludedIds(StringLists.toLongs(value.split("[,;]")));
		}
		this.excludedDates = null;
	}

	public String formatIncludedIds()
	{
		return formatIds(getIncludedIds());
	}

	public String formatExcludedIds()
	{
		return formatIds(getExcludedIds());
	}

	/**
	 * Modifies and returns this calendar. Schedule and week-ends come from CalendarResolver's pick
	 * for rhs only when this calendar's matching override flag is set. Excluded ids become rhs's
	 * plus this one's, minus this one's included. Included ids become rhs's plus this one's, minus
	 * the newly merged excluded. Example: this included {1}, excluded {2}; rhs included {3},
	 * excluded {1,4}. The result is excluded [4,2] and included [3,1]. The color always comes from
	 * rhs.
	 */
	public WorkCalendar merge(WorkCalendar rhs)
	{
		if (isOverrideSchedule())
		{
			setDailySchedules(CalendarResolver.findScheduleCalendar(rhs).getDailySchedules());
		}
		if (isOverrideWeekEnds())
		{
			setWeekEnds(CalendarResolver.findWeekEndCalendar(rhs).getWeekEnds());
		}
		ArrayList<Long> rhsIds = new ArrayList<Long>();
		for (Long id : rhs.getExcludedIds())
		{
			rhsIds.add(id);
		}
		for (Long id : getExcludedIds())
		{
			if (rhsIds.contains(id))
			{
			}
			else
			{
				rhsIds.add(id);
			}
		}
		for (Long id : getIncludedIds())
		{
			if (rhsIds.contains(id))
			{
				// id is a Long, so this calls remove(Object) and drops the matching value, not an
				// index.
				rhsIds.remove(id);
			}
		}
		setExcludedIds(rhsIds.toArray(new Long[rhsIds.size()]));

		ArrayList<Long> lhsIds = new ArrayList<Long>();
		for (Long id : rhs.getIncludedIds())
		{
			lhsIds.add(id);
		}
		for (Long id : getIncludedIds())
		{
			if (lhsIds.contains(id))
			{
			}
			else
			{
				lhsIds.add(id);
			}
		}
		// getExcludedIds now returns the merged list set above. As a result, this calendar's
		// inclusions beat any exclusion, while any remaining exclusion beats rhs's inclusions.
		for (Long id : getExcludedIds())
		{
			if (lhsIds.contains(id))
			{
				lhsIds.remove(id);
			}
		}
		setIncludedIds(lhsIds.toArray(new Long[lhsIds.size()]));
		setColor(rhs.getColor());
		return this;
	}

	/**
	 * Sorts the given array numerically in place, then writes {5,2} as "[2;5]". Null or empty
	 * input gives "[]". The length check skips the separator after the opening bracket. Because
	 * the getters return the stored array, formatting also reorders the calendar's own ids.
	 */
	private static String formatIds(
		Long[] ids)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if (ids != null && ids.length > 0)
		{
			Arrays.sort(ids, new Comparator<Long>()
			{

				public int compare(Long o1, Long o2)
				{
					return Long.compare(o1, o2);
				}
			});
			for (int i = 0; i < ids.length; i++)
			{
				if (sb.length() > 1)
				{
					sb.append(";");
				}
				sb.append(ids[i]);
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Built once, reading each excluded id as epoch milliseconds, and cached until setExcludedIds
	 * or parseExcludedIds clears it. With no ids it yields an empty array.
	 */
	public Date[] getExcludedDates()
	{
		if (excludedDates == null)
		{
			try
			{
				Long[] lx = getExcludedIds();
				excludedDates = new Date[lx.length];
				for (int i = 0; i < lx.length; i++)
				{
					excludedDates[i] = new Date(lx[i]);
				}
			}
			catch (NumberFormatException ex)
			{
				ex.printStackTrace();
				excludedDates = new Date[0];
			}
		}
		return excludedDates;
	}

	public Date[] getIncludedDates()
	{
		if (includedDates == null)
		{
			try
			{
				Long[] lx = getIncludedIds();
				includedDates = new Date[lx.length];
				for (int i = 0; i < lx.length; i++)
				{
					includedDates[i] = new Date(lx[i]);
				}
			}
			catch (NumberFormatException ex)
			{
				ex.printStackTrace();
				includedDates = new Date[0];
			}
		}
		return includedDates;
	}

	/**
	 * Joins with ";" and no brackets, the form parseDailySchedules reads back. Null or empty input
	 * gives an empty string.
	 */
	public String joinStrings(String[] values)
	{
		StringBuilder sb = new StringBuilder();
		if (values != null && values.length > 0)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (sb.length() > 0)
				{
					sb.append(";");
				}
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}

	public String joinInts(int[] vv)
	{
		StringBuilder sb = new StringBuilder();
		if (vv != null && vv.length > 0)
		{
			for (int i = 0; i < vv.length; i++)
			{
				if (sb.length() > 0)
				{
					sb.append(";");
				}
				sb.append(vv[i]);
			}
		}
		return sb.toString();
	}

	public boolean isOverrideWeekEnds()
	{
		return overrideWeekEnds;
	}

	public void setOverrideWeekEnds(boolean overrideWeekEnds)
	{
		this.overrideWeekEnds = overrideWeekEnds;
	}

	public int[] getWeekEnds()
	{
		return weekEnds;
	}

	/**
	 * Null leaves week-ends unchanged. Empty text becomes a single empty entry, which clears them.
	 */
	public void parseWeekEnds(String values)
	{
		if (values != null)
		{
			values = normalize(values);
			String[] vv = values.split("[,;]");
			setWeekEndsFromArray(vv);
		}
	}

	public void setWeekEnds(int[] weekEnds)
	{
		this.weekEnds = weekEnds;
	}

	/**
	 * Each entry goes through StringLists.trim with a double quote before parsing. Any empty entry
	 * replaces the whole result with no week-ends. A non-numeric entry throws
	 * NumberFormatException out of this method.
	 */
	public void setWeekEndsFromArray(String[] vv)
	{
		weekEnds = new int[vv.length];
		for (int j = 0; j < vv.length; j++)
		{
			String v1 = StringLists.trim(vv[j], "\"");
			if (v1.length() == 0)
			{
				PluginLogger.debug("Wrong week-end setting: " + vv + " on " + j);
				weekEnds = emptyInts;
				break;
			}
			weekEnds[j] = Integer.parseInt(v1);
		}
	}

	public String formatWeekEnds()
	{
		return joinInts(getWeekEnds());
	}

	public boolean isOverrideSchedule()
	{
		return overrideSchedule;
	}

	public void setOverrideSchedule(boolean overrideSchedule)
	{
		this.overrideSchedule = overrideSchedule;
	}

	public String[] getDailySchedules()
	{
		return dailySchedules;
	}

	public String formatDailySchedules()
	{
		return joinStrings(getDailySchedules());
	}

	/**
	 * Accepts the array only if every entry splits on "-" into two times, and each time splits on
	 * ":" into a numeric hour and minute. Otherwise it logs and keeps the old schedules. Range
	 * order is not checked, so "18:00-09:00" passes while "8-12" fails.
	 */
	public void setDailySchedules(String[] dailySchedules)
	{
		for (String schedule : dailySchedules)
		{
			String[] inout = schedule.split("-");// 15:00-14:00
			if (inout.length != 2)
			{
				PluginLogger.debug("DailySchedule Error: " + dailySchedules);
				return;
			}
			for (String timeString : inout)
			{
				String[] hourMinute = timeString.split(":");
				if (hourMinute.length != 2)
				{
					PluginLogger.debug("DailySchedule Error: " + dailySchedules);
					return;
				}
				try
				{
					Integer.parseInt(hourMinute[0]);
					Integer.parseInt(hourMinute[1]);
				}
				catch (NumberFormatException ex)
				{
					PluginLogger.debug("DailySchedule Error: " + dailySchedules);
					return;
				}
			}
		}
		this.dailySchedules = dailySchedules;
	}

	/**
	 * Text must first pass isValidSchedule. Null or invalid text leaves the schedules unchanged.
	 */
	public void parseDailySchedules(String values)
	{
		if (values != null && isValidSchedule(values))
		{
			String value = StringLists.trim(values, ";");
			String[] vv = value.split("[,;]");
			setDailySchedules(vv);
		}
	}

	/**
	 * Every comma- or semicolon-separated part must match H:M-H:M over its whole length, so
	 * "8:00-12:00;14:00-18:00" passes and "8:00-12" fails. Text shorter than two characters is
	 * rejected.
	 */
	private boolean isValidSchedule(String values)
	{
		if (values == null || values.length() < 2)
		{
			return false;
		}
		String value = StringLists.trim(values, ";");
		String[] vv = value.split("[,;]");
		for (String v : vv)
		{
			Matcher matcher = scheduleRangePattern.matcher(v);
			if (matcher.find() && matcher.start() == 0 && matcher.end() == v.length())
			{
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorts the stored array in place by start time, then end time, compared as numbers. So
	 * "14:00-18:00" follows "8:00-12:00", though it would sort first as text. Returns that same
	 * array, or null.
	 */
	public String[] sortDailySchedules()
	{
		String[] dailySchedules = this.dailySchedules;
		if (dailySchedules == null)
		{
			return null;
		}
		Arrays.sort(dailySchedules, new Comparator<String>()
		{
			public int compare(String s0, String s1)
			{
				String[] s0Range = s0.split("-");
				String[] s1Range = s1.split("-");

				int c = compareTime(s0Range[0], s1Range[0]);
				if (c == 0)
				{
					c = compareTime(s0Range[1], s1Range[1]);
				}
				return c;
			}

			// Returns 1 when t0 is later. For example, "9:30" against "9:15" has equal hours and
			// 30 > 15, giving 1.
			public int compareTime(String t0, String t1)
			{
				String[] t0Time = t0.split(":");
				String[] t1Time = t1.split(":");
				int t0H = Integer.parseInt(t0Time[0]);
				int t0M = Integer.parseInt(t0Time[1]);
				int t1H = Integer.parseInt(t1Time[0]);
				int t1M = Integer.parseInt(t1Time[1]);
				if (t1H < t0H)
				{
					return 1;
				}
				else if (t1H > t0H)
				{
					return -1;
				}
				else
				// t0H == t1H
				{
					if (t1M < t0M)
					{
						return 1;
					}
					else if (t1M > t0M)
					{
						return -1;
					}
					else
					{ // t1M == t0M
						return 0;
					}
				}
			}
		});
		return dailySchedules;
	}

	/**
	 * Adds CalendarUtil.timeDifference(end, start) for each entry that splits into two parts,
	 * divides the total by 60, and rounds to two decimals. A total of 500 gives 8.333, then 833
	 * after rounding the hundredfold value, so 8.33.
	 */
	public float getWorkHours()
	{
		float seconds = 0;
		String[] dailySchedules = getDailySchedules();
		if (dailySchedules != null && dailySchedules.length > 0)
		{
			for (int i = 0; i < dailySchedules.length; i++)
			{
				String dailySchedule = dailySchedules[i];
				String[] inOut = dailySchedule.split("-");
				if (inOut.length == 2)
				{
					seconds += CalendarUtil.timeDifference(inOut[1], inOut[0]);
				}
			}
		}
		return Math.round(seconds / 60f * 100) / 100f;
	}
}
