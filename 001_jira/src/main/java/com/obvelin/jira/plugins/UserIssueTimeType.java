/*
 * Stores one time type per schedule item in a map, keyed by the item's id as a string, that is
 * read from a settings record when the object is built. Reads fall back to WorkingTime when there
 * is no entry and map the old value "Anytime" to FreeTime. Writes update the map and save it again
 * only when the type changes.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Settings;

import java.util.Map;

/**
 * One single time type is saved in JIRA database for each issue for indicating
 * the time type for the issue user. 
 *
 */
public class UserIssueTimeType {
	private static final String KEY = "jgcp-user-issue-time-type";
	private static final Long KEY_VERSION = 1l;
	private static final String FREE_TIME_NAME = "FreeTime";
	private static final TimeType DEFAULT_TIME_TYPE = TimeType.WorkingTime;

	public enum TimeType {
		FreeTime, WorkingTime;
	}

	private Settings store;
	private Map<String, String> types;

	public UserIssueTimeType() {
		store = JiraHelper2.getRecord(KEY, KEY_VERSION);
		types = store.getMapProperty(KEY);
	}

	public boolean setTimeType(ScheduleItem task, TimeType type) {
		// If the stored type already matches, return early and skip rewriting the store.
		if (getTimeType(task).ordinal() == type.ordinal())
			return true;

		String id = String.valueOf(task.getId());
		types.put(id, type.name());
		// The whole map is written back under the same key.
		store.setMapProperty(KEY, types);

		return true;
	}

	public boolean setTimeTypeByName(ScheduleItem task, String typeName) {
		try {
			// valueOf throws for a null or unknown name, and the catch turns either case into
			// false.
			TimeType type = TimeType.valueOf(typeName);
			if (type == null) {
				return false;
			}
			return setTimeType(task, type);
		} catch (Exception e) {
			return false;
		}
	}

	public TimeType getTimeType(ScheduleItem task) {
		String id = String.valueOf(task.getId());
		String value = types.get(id);
		if (value == null)
			return DEFAULT_TIME_TYPE;

		if ("Anytime".equals(value))
			return TimeType.FreeTime; // Backward compatibility

		// Any other unknown stored value makes valueOf throw here.
		return TimeType.valueOf(value);
	}

	public boolean isFreeTime(ScheduleItem task) {
		return TimeType.FreeTime.ordinal() == getTimeType(task).ordinal();
	}

	public boolean isWorkingTime(ScheduleItem task) {
		return TimeType.WorkingTime.ordinal() == getTimeType(task).ordinal();
	}

	public static TimeType parseTimeType(String type) {
		return TimeType.valueOf(type);
	}
}
