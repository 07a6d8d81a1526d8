/*
 * Keeps the list of work calendars as one JSON array string in TimeTrackingSettings, read with
 * getSystemCalendar and written whole with setSystemCalendar, and edits it by load, change, save.
 * Every reader goes through loadCalendarArray, which never returns null: it writes a one-entry
 * default array when the stored text is missing or not an array. Updates look up the live
 * WorkCalendar through ProjectCalendar2 so that inherited weekend and daily-schedule values can be
 * copied from the parent chain before writing. It also turns WorkCalendar objects into entries and
 * passes entry fields on to UserPreferences.
 */
package com.obvelin.jira.plugins;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CalendarJsonUtil {

	/**
	 * Key of the calendar id in each entry. removeCalendar and saveCalendarInContext match entries
	 * on it, and toJsonObjectWithHours fills it from the calendar's label.
	 */
	public static final String EMPTY_ID = "id";

	public static final String NAME_KEY = "name";

	public static final String PARENT_ID_KEY = "parentId";

	/**
	 * Filled from formatPrimaryIds, and passed as the first (tac) argument of
	 * updateCalendarWithOptions, which parses it back with parsePrimaryIds.
	 */
	public static final String WORKING_DAYS_KEY = "workingDays";

	/**
	 * Filled from formatSecondaryIds, and read back through the tnd argument into
	 * parseSecondaryIds.
	 */
	public static final String NON_WORKING_DAYS_KEY = "nonWorkingDays";

	public static final String NON_WORKING_COLOR_KEY = "nonWorkingColor";

	public static final String WEEKENDS_KEY = "weekends";

	/**
	 * Both inherit flags are stored as the strings "true" or "false" rather than as JSON booleans,
	 * and saveCalendarInContext reads them back with Boolean.valueOf.
	 */
	public static final String WEEKEND_INHERIT_KEY = "weekendInherit";

	public static final String DAILY_SCHEDULE_KEY = "dailyScheduleString";

	public static final String DAILY_INHERIT_KEY = "dailyInherit";

	/**
	 * Stored as the text of isEnabled() + "", not as a boolean.
	 */
	public static final String USE_GH_KEY = "use_GH";

	/**
	 * Rebuilds the array without every entry whose id equals the given id, so duplicate ids all
	 * go. It writes only when something matched; on a miss it returns false and leaves the stored
	 * text as it was. The id must be non-null, and a stored id that is not the same String value
	 * never matches.
	 */
	public static boolean removeCalendar(TimeTrackingSettings settings, String id) {
		JSONArray array = loadCalendarArray(settings);
		JSONArray newArray = new JSONArray();
		boolean found = false;
		for (int i = 0; i < array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			if (!id.equals(object.get(EMPTY_ID))) {
				newArray.add(object);
			} else {
				found = true;
			}
		}
		if (found) {
			saveCalendarArray(settings, newArray);
			return true;
		}
		return false;
	}

	/**
	 * Replaces the whole stored text with this array and does no merging, so each caller must pass
	 * back the full array it loaded and changed.
	 */
	static void saveCalendarArray(TimeTrackingSettings settings, JSONArray array) {
		settings.setSystemCalendar(array.toString());
	}

	/**
	 * Appends without checking for an entry that has the same id, so calling it twice stores two
	 * entries. A null object is ignored before anything is loaded.
	 */
	public static void addCalendar(TimeTrackingSettings settings, JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		JSONArray array = loadCalendarArray(settings);
		array.add(jsonObject);
		saveCalendarArray(settings, array);
	}

	/**
	 * Returns an empty list only when nothing is stored. Otherwise loadCalendarArray may first
	 * replace unparsable text with the default entry, and the list then holds that entry.
	 */
	public static List<JSONObject> getCalendars(TimeTrackingSettings settings) {
		String workDays = settings.getSystemCalendar();
		if (workDays == null) {
			return Collections.emptyList();
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = loadCalendarArray(settings);
		for (int i = 0; i < array.size(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/**
	 * Parses the text with GanttJson.parseJson. If the text is null, fails to parse (the exception
	 * is printed and swallowed) or parses to something other than an array, the default array is
	 * written and read again through this same method.
	 */
	public static JSONArray loadCalendarArray(TimeTrackingSettings settings) {
		String json = settings.getSystemCalendar();
		if (json != null) {
			try {
				Object parseJson = GanttJson.parseJson(json);
				if (parseJson instanceof JSONArray) {
					return (JSONArray) GanttJson.parseJson(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The stored text is overwritten here, so calendar data that cannot be parsed is replaced
		// by the single default entry.
		createDefaultCalendar(settings);
		return loadCalendarArray(settings);
	}

	public static void updateParentIds(String oldId, String newId) {
		replaceParentId(ServiceRegistry.getInstance().getConfig(), oldId, newId);
	}

	/**
	 * Points every entry whose parentId equals oldId at newId; for example, children of A become
	 * children of B. The array is saved even when nothing matched, and oldId must be non-null.
	 */
	public static void replaceParentId(TimeTrackingSettings settings, String oldId, String newId) {
		JSONArray array = loadCalendarArray(settings);

		for (int i = 0; i < array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			String parentId = object.getString(PARENT_ID_KEY);
			if (oldId.equals(parentId)) {
				object.put(PARENT_ID_KEY, newId);
			}
		}

		saveCalendarArray(settings, array);
	}

	/**
	 * This is not a read. It overwrites the registry's stored array with one default entry and
	 * returns that newly built calendar.
	 */
	public static WorkCalendar getDefaultCalendar() {
		return createDefaultCalendar(ServiceRegistry.getInstance().getConfig());
	}
	
	/**
	 * Builds the same entry that createDefaultCalendar stores, but only in memory, without saving.
	 */
	public static JSONObject createDefaultJson() {
		WorkCalendar calendar = new WorkCalendar("default");
		calendar.setLabel("default");
		return toJsonObject(calendar);
	}

	/**
	 * Replaces all stored calendars with one entry. The calendar is labelled "default", and
	 * toJsonObjectWithHours takes the id from the label, so the stored id is "default".
	 */
	public static WorkCalendar createDefaultCalendar(TimeTrackingSettings settings) {
		WorkCalendar calendar = new WorkCalendar("default");
		calendar.setLabel("default");
		JSONObject jsonObject = toJsonObjectWithHours(calendar, JiraHelper2.getHoursPerDay());
		JSONArray array = new JSONArray();
		array.add(jsonObject);
		saveCalendarArray(settings, array);
		return calendar;
	}

	/**
	 * Reads every field of an entry and hands them to saveCalendar, which writes them over the
	 * stored entry with the same id. The result is saveCalendar's fixed return value, not a
	 * serialized calendar.
	 */
	public static String calendarToString(JSONObject jsonObject) {
		String id = jsonObject.getString(EMPTY_ID);
		String name = jsonObject.getString(NAME_KEY);
		String parentId = jsonObject.getString(PARENT_ID_KEY);
		String weekendInherit = jsonObject.getString(WEEKEND_INHERIT_KEY);
		String weekends = jsonObject.getString(WEEKENDS_KEY);
		String dailyInherit = jsonObject.getString(DAILY_INHERIT_KEY);
		String dailySchedule = jsonObject.getString(DAILY_SCHEDULE_KEY);
		String tackingIds = jsonObject.getString(WORKING_DAYS_KEY);
		String trackingIds = jsonObject.getString(NON_WORKING_DAYS_KEY);
		String nonWorkingColor = jsonObject.getString(NON_WORKING_COLOR_KEY);
		String isUseGH = jsonObject.getString(USE_GH_KEY);
		return saveCalendar(id, name, parentId, weekendInherit, weekends,
				dailyInherit, dailySchedule, tackingIds, trackingIds, isUseGH,
				nonWorkingColor);
	}

	/**
	 * Copies an entry onto the user's own calendar. Only the colour is optional and becomes ""
	 * when absent. In argument order, working days go to tac, non-working days to tnd, weekend
	 * inherit to tndInherit, daily inherit to hoursI, and the parent id to parent.
	 */
	public static void applyCalendarJson(UserPreferences userPreferences,
			JSONObject jsonObject) {
		String secondaryIds = jsonObject.getString(WORKING_DAYS_KEY);
		String primaryIds = jsonObject.getString(NON_WORKING_DAYS_KEY);
		String colorCode = "";
		if (jsonObject.has(NON_WORKING_COLOR_KEY)) {
			colorCode = jsonObject.getString(NON_WORKING_COLOR_KEY);
		}
		String secondaryEnabled = jsonObject.getString(WEEKEND_INHERIT_KEY);
		String weekendDays = jsonObject.getString(WEEKENDS_KEY);
		String hoursPerDay = jsonObject.getString(DAILY_INHERIT_KEY);
		String dailySchedule = jsonObject.getString(DAILY_SCHEDULE_KEY);
		String linkNote = jsonObject.getString(PARENT_ID_KEY);
		userPreferences.updateCalendarWithOptions(secondaryIds, primaryIds,
				colorCode, weekendDays, secondaryEnabled, dailySchedule,
				hoursPerDay, linkNote);

	}

	/**
	 * Works like calendarToString, except that the parent id and use_GH flag come from the live
	 * calendar for id in ProjectCalendar2. Any parentId inside the JSON is ignored.
	 */
	public static String calendarJsonForWorkCalendar(JSONObject jsonObject,
			String id) {
		String name = jsonObject.getString(NAME_KEY);

		String tac = jsonObject.getString(WORKING_DAYS_KEY);
		String tnd = jsonObject.getString(NON_WORKING_DAYS_KEY);
		String nonWorkingColor = jsonObject.getString(NON_WORKING_COLOR_KEY);
		// use the parent weekends
		String weekendInherit = jsonObject.getString(WEEKEND_INHERIT_KEY);
		String weekends = jsonObject.getString(WEEKENDS_KEY);
		// use the parent daily schedule
		String dailyInherit = jsonObject.getString(DAILY_INHERIT_KEY);
		String dailyScheduleEnabled = jsonObject.getString(DAILY_SCHEDULE_KEY);

		WorkCalendar calendar = ProjectCalendar2.getCalendar(id);
		String parentId = calendar.getNote();

		return saveCalendar(id, name, parentId, weekendInherit, weekends,
				dailyInherit, dailyScheduleEnabled, tac, tnd,
				calendar.isEnabled() + "", nonWorkingColor);
	}

	/**
	 * Same as saveCalendarInContext, using the settings from ServiceRegistry.
	 */
	public static String saveCalendar(String id, String name, String parentId,
			String weekendInherit, String weekends, String dailyInherit,
			String dailyScheduleEnabled, String tac, String tnd,
			String isUseGH, String nonWorkingColor) {
		return saveCalendarInContext(ServiceRegistry.getInstance()
				.getConfig(), id, name, parentId, weekendInherit, weekends,
				dailyInherit, dailyScheduleEnabled, tac, tnd, isUseGH,
				nonWorkingColor);
	}

	/**
	 * Updates the first entry whose id matches and returns the constant EMPTY_ID, never the id
	 * passed in. If nothing matches, the unchanged array is still saved and no entry is added.
	 */
	public static String saveCalendarInContext(TimeTrackingSettings settings, String id,
			String name, String parentId, String weekendInherit,
			String weekends, String dailyInherit,
			String dailyScheduleEnabled, String tac, String tnd,
			String isUseGH, String nonWorkingColor) {
		JSONArray array = loadCalendarArray(settings);
		// ProjectCalendar2 must return a calendar for id whenever an inherit flag is true or the
		// id is stored, because it is dereferenced in both cases.
		WorkCalendar calendar = ProjectCalendar2.getCalendar(id);
		// use the parent weekends
		if (weekendInherit != null && Boolean.valueOf(weekendInherit)) {
			String weekendDays = getEffectiveDailyCalendar(calendar)
					.formatWeekendDays().replaceAll(";", ",");
			weekends = "[" + weekendDays + "]";
		}
		// use the parent daily schedule
		if (dailyInherit != null && Boolean.valueOf(dailyInherit)) {
			// The same applies to the schedule, which is taken from the calendar that
			// getEffectiveWeekendCalendar reaches.
			dailyScheduleEnabled = getEffectiveWeekendCalendar(calendar)
					.formatDailySchedule();
		}

		for (int i = 0; i < array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			String selectedId = object.getString(EMPTY_ID);
			if (id.equals(selectedId)) {
				object.put(EMPTY_ID, id);
				object.put(NAME_KEY, name);
				object.put(PARENT_ID_KEY, parentId);
				object.put(USE_GH_KEY, isUseGH);
				object.put(DAILY_INHERIT_KEY, dailyInherit);
				object.put(DAILY_SCHEDULE_KEY, dailyScheduleEnabled);

				object.put(WEEKEND_INHERIT_KEY, weekendInherit);
				object.put(WEEKENDS_KEY, weekends);
				object.put(WORKING_DAYS_KEY, tac);
				object.put(NON_WORKING_DAYS_KEY, tnd);
				// dailyScheduleSum comes from the live calendar, not from the schedule string
				// written above. jiraHoursPerDay is refreshed on every save.
				object.put("dailyScheduleSum", calendar.getDailyHours());
				object.put("jiraHoursPerDay",
						JiraHelper2.getHoursPerDay());
				object.put(NON_WORKING_COLOR_KEY, nonWorkingColor);

				// Stops at the first match, so when ids are duplicated only the first entry
				// changes.
				break;
			}
		}
		saveCalendarArray(settings, array);
		return EMPTY_ID;
	}

	public static JSONObject toJsonObject(WorkCalendar calendar) {
		return toJsonObjectWithHours(calendar, JiraHelper2.getHoursPerDay());
	}

	/**
	 * Snapshots a calendar as an entry: id from the label, name from the taskId, parentId from the
	 * note. Inherit flags are copied only when the note is non-empty; a calendar with no parent
	 * always gets "false" for both, so it never inherits.
	 */
	public static JSONObject toJsonObjectWithHours(WorkCalendar calendar,
			float hoursPerDay) {
		JSONObject object = new JSONObject();
		object.put(EMPTY_ID, calendar.getLabel());
		object.put(NAME_KEY, calendar.getTaskId());
		object.put(PARENT_ID_KEY, calendar.getNote());
		object.put(USE_GH_KEY, calendar.isEnabled() + "");
		object.put(DAILY_SCHEDULE_KEY, calendar.formatDailySchedule());
		object.put("dailyScheduleSum", calendar.getDailyHours());
		object.put("jiraHoursPerDay", hoursPerDay);
		object.put(WEEKENDS_KEY, calendar.getWeekendDays());
		object.put(WORKING_DAYS_KEY, calendar.formatPrimaryIds());
		object.put(NON_WORKING_DAYS_KEY, calendar.formatSecondaryIds());
		object.put(NON_WORKING_COLOR_KEY, calendar.getColor());
		if (calendar.getNote() != null
				&& !GanttSettings.EMPTY_VALUE.equals(calendar.getNote())) {
			object.put(DAILY_INHERIT_KEY, calendar.isScheduleEnabled() + "");
			object.put(WEEKEND_INHERIT_KEY, calendar.isSecondaryEnabled() + "");

		} else {
			object.put(DAILY_INHERIT_KEY, "false");
			object.put(WEEKEND_INHERIT_KEY, "false");
		}
		return object;
	}

	/**
	 * Builds an entry for a blank calendar with id "-1", in memory only.
	 */
	public static JSONObject createEmptyJson() {
		WorkCalendar calendar = new WorkCalendar("");
		calendar.setLabel("-1");
		return toJsonObject(calendar);
	}

	/**
	 * Follows note links upward while a calendar has isSecondaryEnabled true and a non-empty note,
	 * and returns the first calendar that stops. For example, C (flag on, note B) leads to B (flag
	 * off), which is returned. The chain must end, and each note must resolve to a calendar.
	 */
	public static WorkCalendar getEffectiveDailyCalendar(WorkCalendar calendar) {
		if (calendar.isSecondaryEnabled()
				&& calendar.getNote() != null
				&& !GanttSettings.EMPTY_VALUE
						.equals(calendar.getNote())) {
			return getEffectiveDailyCalendar(ProjectCalendar2
					.getCalendar(calendar.getNote()));
		}
		return calendar;
	}

	/**
	 * Walks the chain the same way, but follows while isScheduleEnabled is true.
	 */
	public static WorkCalendar getEffectiveWeekendCalendar(WorkCalendar calendar) {
		if (calendar.isScheduleEnabled()
				&& calendar.getNote() != null
				&& !GanttSettings.EMPTY_VALUE
						.equals(calendar.getNote())) {
			return getEffectiveWeekendCalendar(ProjectCalendar2
					.getCalendar(calendar.getNote()));
		}
		return calendar;
	}

	/**
	 * Checks whether the weekday of time, or of the current moment when time is null, in the
	 * default time zone, appears in values. Days count 0 for Sunday up to 6 for Saturday because
	 * DAY_OF_WEEK runs 1 to 7 and one is subtracted; a Monday gives 2 - 1 = 1. An empty values
	 * array gives false.
	 */
	public static boolean isDayInList(Long time, int[] values) {
		boolean result = false;
		Calendar c = Calendar.getInstance();
		if (time != null) {
			c.setTimeInMillis(time);
		}
		for (int dayOfWeek : values) {
			if (dayOfWeek == c.get(Calendar.DAY_OF_WEEK) - 1) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the parent of calendar id as an entry, or null when id has no parent. The parent is
	 * loaded with ProjectCalendar2.loadCalendar(parentId, true) rather than getCalendar.
	 */
	public static JSONObject getCalendarJsonById(String id) {
		WorkCalendar calendar = ProjectCalendar2.getCalendar(id);
		String parentId = calendar.getNote();
		if (parentId == null
				|| GanttSettings.EMPTY_VALUE.equals(parentId)) {
			return null;
		}

		return toJsonObject(ProjectCalendar2.loadCalendar(parentId, true));

	}
}
