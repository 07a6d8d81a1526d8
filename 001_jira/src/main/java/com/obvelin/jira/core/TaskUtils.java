package com.obvelin.jira.core;

import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import java.util.Date;

/**
 * Utils for the Tasks
 * 
 */
public class TaskUtils {

	public static final char DASH = '-';
	public static final char SEMICOLON = ';';
	public static final String LIST_SEPARATOR = ";";
	public static final String HIDDEN_COLUMN_KEY = "hiddenColumn";
	public static final String AT_SIGN = "@";

	public final static String DURATION_FIELD = "Duration";
	public final static String START_DATE_FIELD = "StartDate";
	public final static String END_DATE_FIELD = "EndDate";
	public final static String UNITS_FIELD = "Units";
	public final static String PERCENT_DONE_FIELD = "PercentDone";

	public static final int ONE = 1;
	public static final int NONE = -1;
	public static final String EMPTY_BRACKETS = "[]";

	/**
	 * Shared by uniqueName. It starts at 1 and only grows while the class is loaded.
	 */
	private static long idCounter = 1;

	/**
	 * Cuts the dash suffix. Otherwise returns the same string.
	 */
	public static String stripDashSuffix(String taskName) {
		if (taskName == null)
			return taskName;

		int dashIndex = taskName.indexOf(DASH);
		if (dashIndex == -1)
			return taskName;
		return taskName.substring(0, dashIndex);
	}

	/**
	 * Generates a unique task name
	 */
	public static synchronized String uniqueName(String newTaskName) {
		// For example, "task" gives "task-1", then "task-2". stripDashSuffix cuts at the first
		// dash and gives back "task".
		return newTaskName + DASH + idCounter++;
	}

	/**
	 * The time at which this class was loaded
	 */
	public final static Date STARTUP_TIME = new Date();

	/**
	 * @return true if the schedule item has a description
	 */
	public static boolean hasTask(ScheduleItem scheduleItem) {
		return scheduleItem.getResolutionId() != null;
	}

	/**
	 * Checks the item's second start date, the session state, its visibility,
	 * its description and finally its dependency links.
	 */
	public static boolean isReadOnly(ScheduleItem scheduleItem) {
		// True as soon as any of the four checks holds. The dependency link is consulted only when
		// all of them fail.
		boolean canEdit = scheduleItem.getDueDate() != null || ServiceRegistry.getInstance().getSessionHelper().hasDates(scheduleItem) || scheduleItem.hasStartedWorklog()
				|| hasTask(scheduleItem);
		if (!canEdit)
			return DependencySchedule.hasDependencyLink(scheduleItem);
		return canEdit;
	}

	public static String resolveText(ModuleBase module, String key) {
		String value = "";
		// Keys ending in "T" are looked up in the module's settings, and any other key is returned
		// as the text itself. key must not be null.
		if (key.endsWith("T"))
			value = module.getSettings().getCreation(key);
		else
			value = key;
		return value;
	}
}
