/*
 * Reads, writes and serializes work calendars that are stored as JSON objects in the shared
 * configuration from ServiceRegistry's getConfig. Every static lookup goes through
 * findCalendarObjects. loadCalendar builds a WorkCalendar from the first match and, when
 * inheriting, merges in its ancestors through parentId links. An instance wraps a project's
 * preferences: toJson serializes that project's calendar, and isDefault decides whether the
 * calendar differs from the defaults so that collectCalendars can skip it. The current calendar id
 * lives in the configuration and is read and written through getCurrentId and setCurrentId.
 */
package com.obvelin.jira.calendar;

import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.license.License;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.UserPreferences;
import com.obvelin.jira.plugins.WorkCalendar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public class ProjectCalendar2 extends WorkSchedule implements CalendarInfo {

	/**
	 * Shared StandardSchedule instance, created once when the class loads.
	 */
	public final static CalendarInfo defaultCalendar = new StandardSchedule();

	/**
	 * Preferences whose calendar toJson and isDefault inspect; when this is null, toJson returns
	 * null and isDefault returns true.
	 */
	private UserPreferences project;

	public ProjectCalendar2(UserPreferences project,
			WorkCalendar currentCalendar) {
		super(currentCalendar);
		this.project = project;
	}

	public String toJson() {
		if (project == null) {
			return null;
		}
		// Fallback order is the project's own calendar, then the current calendar with its parents
		// merged, then the configured calendar settings.
		WorkCalendar work = project.getCalendar();
		if (work == null) {
			work = getCalendar(getCurrentId());
			if (work == null) {
				work = ServiceRegistry.getInstance().getConfig()
						.getCalendarSettings();
			}
		}
		// If every fallback gave null there is nothing to serialize.
		if (work == null) {
			return null;
		}
		int[] weekendDays = work.getWeekendDays();
		String color = work.getColor();
		Date[] secondaryDates = work.getSecondaryDates();
		Date[] primaryDates = work.getPrimaryDates();

		JSONObject root = new JSONObject();
		// The note holds the parent id, because loadCalendar stores parentId there, so writing it
		// back under the same key keeps the chain intact.
		root.put("parentId", work.getNote());
		// Date lists and the color are written only when present; loadCalendar then reads an
		// absent list as empty and an absent color as null.
		if (secondaryDates != null && secondaryDates.length > 0) {
			root.put("nonWorkingDays", GanttJson.datesToJson(secondaryDates));
		}
		if (color != null && !color.equals("")) {
			root.put("nonWorkingColor", color);
		}
		if (primaryDates != null && primaryDates.length > 0) {
			root.put("workingDays", GanttJson.datesToJson(primaryDates));
		}
		// The inherit flags and the weekends are always written, and loadCalendar reads weekends
		// with getString, which requires the key to be present.
		root.put("weekendInherit", work.isSecondaryEnabled());
		root.put("weekends", GanttJson.intArrayToJson(weekendDays));
		root.put("dailyInherit", work.isScheduleEnabled());
		root.put("dailyScheduleString", work.formatDailySchedule());
		return root.toString();
	}

	/**
	 * Maps each issue's calendar id to the JSON of its calendar, skipping default calendars; if
	 * several issues share an id, the later one writes to the same key.
	 */
	public static JSONObject collectCalendars(ModuleBase module,
			Collection<Issue2> issues) {
		License license = ServiceRegistry.getInstance().getHelper()
				.getLicense();
		JSONObject result = new JSONObject();
		for (Issue2 issue : issues) {
			String id = issue.getField("");
			if (id == null || id.length() == 0) {
				continue;
			}
			if ("null".equals(id) && license.isValidFor(id)) {
				continue;
			}
			// getCalendarById caches one CalendarInfo per id in the module, so repeated ids reuse
			// it; the code assumes the result is non-null here.
			CalendarInfo info = module.getCalendarById(id);
			if (info.isDefault()) {
				continue;
			}
			String json = info.toJson();
			// A null JSON, meaning no project or no resolvable calendar, leaves the id out of the
			// result.
			if (json != null) {
				result.put(id, json);
			}
		}
		return result;
	}

	/**
	 * With a null label or id this does nothing; otherwise it builds a WorkCalendar from the id,
	 * sets its label and adds its JSON form to the configuration.
	 */
	public static void saveCalendar(String label, String id) {
		if (id == null || label == null) {
			return;
		}
		WorkCalendar workCalendar = new WorkCalendar(id);
		workCalendar.setLabel(label);
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		CalendarJsonUtil.addCalendar(config,
				CalendarJsonUtil.toJsonObject(workCalendar));
	}

	/**
	 * Returns false when CalendarJsonUtil reports the id was not removed or when either step
	 * throws. After a removal it calls updateParentIds with the id and an empty string, and
	 * loadCalendar treats an empty parentId as having no parent to merge.
	 */
	public static boolean removeCalendar(String id) {
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		try {
			if (!CalendarJsonUtil.removeCalendar(config, id)) {
				return false;
			}
			CalendarJsonUtil.updateParentIds(id, "");
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Stores id as the value getCurrentId() returns.
	 */
	public static void setCurrentId(String id) {
		ServiceRegistry.getInstance().getConfig().setCurrentCalendar(id);
	}

	public static String getCurrentId() {
		return ServiceRegistry.getInstance().getConfig().getCurrentCalendar();
	}

	/**
	 * Walks parentId links downward, depth first, adding each descendant into ids and returning
	 * that same set. The recursive call gets the same set, so addAll adds nothing new. Example: if
	 * B and C have parent A and D has parent B, a call with "A" gives {B, D, C}.
	 */
	public static Set<String> collectChildIds(Set<String> ids, String id) {
		List<JSONObject> l = findCalendarObjects("parentId", id);
		if (l != null) {
			for (JSONObject obj : l) {
				String id2 = obj.getString("id");
				ids.add(id2);
				ids.addAll(collectChildIds(ids, id2));
			}
		}
		return ids;
	}

	/**
	 * Returns id-to-JSON for each calendar in the user map except currentId and all its
	 * descendants; each calendar is loaded with its parents merged.
	 */
	public static Map<String, String> getOtherCalendars(String currentId) {
		Map<String, String> map = GanttJson.getUserMap();
		Set<String> excluded = collectChildIds(new HashSet<String>(),
				currentId);
		excluded.add(currentId);
		Set<String> keySet = map.keySet();
		// keySet is a view of map, so removeAll also drops these entries from the map that
		// getUserMap returned.
		keySet.removeAll(excluded);
		Map<String, String> rv = new HashMap<String, String>();
		JSONObject jsonObject;
		WorkCalendar calendar;
		for (String id : keySet) {
			calendar = getCalendar(id);
			// Ids whose calendar cannot be loaded are left out.
			if (calendar != null) {
				jsonObject = CalendarJsonUtil.toJsonObject(calendar);
				rv.put(id, jsonObject.toString());
			}
		}
		return rv;
	}

	/**
	 * Works like getOtherCalendars with nothing excluded.
	 */
	public static Map<String, String> getAllCalendars() {
		Map<String, String> map = GanttJson.getUserMap();
		Map<String, String> rv = new HashMap<String, String>();
		Set<String> keySet = map.keySet();
		JSONObject jsonObject;
		WorkCalendar calendar;
		for (String id : keySet) {
			calendar = getCalendar(id);
			if (calendar != null) {
				jsonObject = CalendarJsonUtil.toJsonObject(calendar);
				rv.put(id, jsonObject.toString());
			}
		}
		return rv;
	}

	/**
	 * loadCalendar keeps the name in taskId. With inherit false the parent chain is not loaded.
	 * Returns null when no calendar has this id.
	 */
	public static String getCalendarName(String id) {
		WorkCalendar calendar = loadCalendar(id, false);
		return calendar == null ? null : calendar.getTaskId();
	}

	/**
	 * Loads the first stored calendar whose name equals name, with its parents merged; returns
	 * null when nothing matches or name is null.
	 */
	public static WorkCalendar findByName(String name) {
		List<JSONObject> l = findCalendarObjects("name", name);
		if (l != null) {
			return getCalendar((String) l.get(0).get("id"));
		}
		return null;
	}

	public static WorkCalendar getCalendar(String id) {
		return loadCalendar(id, true);
	}

	/**
	 * Builds a WorkCalendar from the first stored object whose id matches, or returns null when
	 * none does.
	 */
	public static WorkCalendar loadCalendar(String id, boolean inherit) {
		List<JSONObject> list = findCalendarObjects("id", id);
		WorkCalendar calendar = null;
		if (list != null && list.size() > 0) {
			calendar = new WorkCalendar();
			JSONObject obj = list.get(0);
			// The id goes into the label and the name into taskId, which is where getCalendarName
			// reads it.
			calendar.setLabel(id);
			calendar.setTaskId(obj.getString("name"));
			// Boolean.valueOf gives true only for "true", ignoring case, so any other string, or
			// null, turns the flag off.
			calendar.setEnabled(Boolean.valueOf(obj.getString("use_GH")));
			// The inherit flags are set only when their keys exist; otherwise WorkCalendar keeps
			// its own values.
			if (obj.containsKey("weekendInherit")) {
				calendar.setSecondaryEnabled(Boolean.valueOf(obj
						.getString("weekendInherit")));
			}
			if (obj.containsKey("dailyInherit")) {
				calendar.setScheduleEnabled(Boolean.valueOf(obj
						.getString("dailyInherit")));
			}
			calendar.parseWeekendDays(obj.getString("weekends"));
			String dailySchedule = obj.getString("dailyScheduleString");
			if (dailySchedule != null) {
				calendar.parseDailySchedule(dailySchedule);
			}
			// A missing list of working or non-working days is parsed as an empty string.
			calendar.parsePrimaryIds(obj.containsKey("workingDays") ? obj
					.getString("workingDays") : "");
			String nonWorking = "";
			if (obj.containsKey("nonWorkingDays")) {
				nonWorking = obj.getString("nonWorkingDays");
			}
			calendar.parseSecondaryIds(nonWorking);

			// Uses get rather than getString so that a missing color becomes null.
			calendar.setColor((String) obj.get("nonWorkingColor"));
			if (obj.containsKey("parentId")) {
				String parentId = obj.getString("parentId");
				calendar.setNote(parentId);
				// When inherit is true each ancestor is loaded recursively and merged into its
				// child, and an empty parentId stops the chain. Example: if C has parent B and B
				// has parent A, A is merged into B and then B into C.
				if (inherit && !"".equals(parentId)) {
					calendar.merge(loadCalendar(parentId, inherit));
				}
			}
		}
		return calendar;
	}

	/**
	 * No project or no calendar counts as default. Otherwise the calendar is default only if it
	 * has no extra dates, its color is null, empty or "F4F4F4;100", its weekends are null or the
	 * default pair, and its note is null or equal to the current calendar id.
	 */
	@Override
	public boolean isDefault() {
		if (project == null) {
			return true;
		}

		WorkCalendar calendar = project.getCalendar();
		if (calendar == null) {
			return true;
		}
		int[] weekendDays = calendar.getWeekendDays();
		String color = calendar.getColor();
		Date[] secondaryDates = calendar.getSecondaryDates();
		Date[] primaryDates = calendar.getPrimaryDates();
		if (secondaryDates != null && secondaryDates.length > 0) {
			return false;
		}
		if (color != null && !color.equals("")
				&& !color.equals("F4F4F4;100")) {
			return false;
		}
		if (primaryDates != null && primaryDates.length > 0) {
			return false;
		}
		if (weekendDays != null) {
			if (!isDefaultWeekends(weekendDays)) {
				return false;
			}
		}
		// The note holds the parent id, so a calendar whose parent is the current calendar still
		// counts as default.
		String note = calendar.getNote();
		if (note != null) {
			if (!note.equals(getCurrentId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only for exactly the two values 6 then 0 in that order, so {0, 6} is not default.
	 */
	private boolean isDefaultWeekends(int[] weekendDays) {
		if (weekendDays.length != 2) {
			return false;
		}
		return 6 == weekendDays[0] && 0 == weekendDays[1];
	}

	/**
	 * Returns every stored calendar object whose value under key equals value. It returns null,
	 * never an empty list, when nothing matches or value is null, so callers check for null before
	 * using the list.
	 */
	private static List<JSONObject> findCalendarObjects(String key, String value) {
		if (value == null) {
			return null;
		}
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		List<JSONObject> l = new ArrayList<JSONObject>();
		List<JSONObject> all = CalendarJsonUtil.getCalendars(config);
		for (JSONObject obj : all) {
			if (obj == null) {
				continue;
			}
			// value.equals(obj.get(key)) means a missing key, or a value that is not an equal
			// String, never matches.
			if (value.equals(obj.get(key))) {
				l.add(obj);
			}
		}
		return l.size() > 0 ? l : null;
	}
}
