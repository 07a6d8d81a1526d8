/*
 * Records for each issue whether it runs on free time or on working time. The issue id to
 * type-name pairs live in a map loaded from one settings record when the object is constructed.
 * Issues absent from the map read as WorkingTime, and each change writes the whole map back to the
 * record.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Settings;

import java.util.Map;

public class IssueTimeTypes
{
	
	public enum TimeType{FreeTime, WorkingTime};
	
	private final static String issueTimeTypeKey = "jgcp-user-issue-time-type";
	private final static Long defaultVersion = 1L;
	private final static String freeTimeName = "FreeTime";
	private final static TimeType defaultType = TimeType.WorkingTime;

	private Settings settingsStore;
	private Map<String, String> timeTypes;

	public IssueTimeTypes()
	{
		settingsStore = JiraHelper2.getRecord(issueTimeTypeKey, defaultVersion);
		timeTypes = settingsStore.getMapProperty(issueTimeTypeKey);
	}

	/**
	 * Skips the write when the stored type already matches, and returns true either way.
	 */
	public boolean setTimeType(
		ScheduleItem issue, TimeType timeType)
	{
		if (getTimeType(issue).ordinal() == timeType.ordinal()) 
		{
			return true;
		}
		else
		{
			String id = String.valueOf(issue.getId());
			timeTypes.put(id, timeType.name());
			settingsStore.setMapProperty(issueTimeTypeKey, timeTypes);
			return true;
		}
	}
	
	/**
	 * valueOf throws for a null or unknown name, and the catch turns that into false. Matching is
	 * case-sensitive, so "freetime" fails.
	 */
	public boolean setTimeTypeByName(ScheduleItem issue, String name)
	{
		try
		{
			TimeType timeType = TimeType.valueOf(name);
			if (timeType == null)
			{
				return false;
			}
			else
			{
				return setTimeType(issue, timeType);
			}
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * A stored "Anytime" reads as FreeTime. Any other unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public TimeType getTimeType(
		ScheduleItem issue)
	{
		String id = String.valueOf(issue.getId());
		String value = timeTypes.get(id);
		if (value == null)
		{
			return defaultType;
		}
		else if("Anytime".equals(value))
		{
			return TimeType.FreeTime;
		}
		else
		{
			return TimeType.valueOf(value);
		}
	}

	public boolean isFreeTime(
		ScheduleItem issue)
	{
		return TimeType.FreeTime.ordinal() == getTimeType(issue).ordinal();
	}

	public boolean isWorkingTime(ScheduleItem issue)
	{
		return TimeType.WorkingTime.ordinal() == getTimeType(issue).ordinal();
	}
	
	public static TimeType parseTimeType(String value)
	{
		return TimeType.valueOf(value);
	}
	
}
