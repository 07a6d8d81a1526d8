/*
 * Builds the JSON text and JSON objects that a Gantt view reads: per-project data (progress, issue
 * types, components, assignees, versions, permissions, workflows), option lists, share-context
 * states and a tree of calendar groups. toProjectsJson calls projectToJson for each chosen
 * project. projectToJson in turn uses componentsToJson, usersToJson, versionsToJson,
 * permissionsJson and toFieldMapJson, and uses isGroupedBy to decide which versions to include. A
 * second set of helpers edits flat single-quoted strings of the form {'key':'value',...} by text
 * search rather than by a parser, and isGroupedBy reads its settings through one of them,
 * getJsonValue. Every method is static, and the class shares no mutable state.
 */
package com.obvelin.jira.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringEscapeUtils;

import com.obvelin.jira.data.Adaptable;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ScheduleMode;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.plugins.TimeTrackingSettings;

public class GanttJson {
	/**
	 * Compile-time switch for the encoder lookups of components and assignees in projectToJson;
	 * because it is true, both lookups always run.
	 */
	private static final boolean ENABLED = true;

	/**
	 * Produces a JSON array text of each item's key in the collection's iteration order; an empty
	 * collection gives "[]".
	 */
	public static String toItemsJson(Collection<ScheduleItem> selectedItems) {
		JSONArray items = new JSONArray();
		for (ScheduleItem item : selectedItems) {
			items.add(item.getKey());
		}
		return items.toString();
	}

	/**
	 * Holds only the resolved percent, under "done"; toProjectMap uses this much smaller object in
	 * place of the full projectToJson output.
	 */
	private static JSONObject projectProgress(ModuleBase moduleDelegator,
			Project2 project) {
		JSONObject projectProgress = new JSONObject();
		projectProgress.put("done", project.getResolvedPercent(null));
		return projectProgress;
	}

	/**
	 * Each section writes a debug message first, so a debug log shows which section was running
	 * last. The components, versions, permissions and workflows values are built by helpers that
	 * return JSON text rather than JSON objects.
	 */
	private static JSONObject projectToJson(ModuleBase moduleDelegator,
			Project2 project, TaskEncoder encoder) {
		JSONObject projectJson = new JSONObject();
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project standardTaskTypes.", moduleDelegator);
		}
		// "agile" is present only when isProjectGranted accepts the project, whereas "isGHGranted"
		// further down always carries the same check as a boolean.
		if (DataStoreFacade.isProjectGranted(project.getId())) {
			projectJson.put("agile", true);
		}
		projectJson.put("done", project.getResolvedPercent(null));
		projectJson.put("standardTaskTypes",
				JiraHelper2.getIssueTypesJsonForProject(project));
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project subTaskTypes.", moduleDelegator);
		}
		projectJson.put("subTaskTypes", project.getSubTaskTypesJson());

		// Components
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project components.", moduleDelegator);
		}
		Collection<Component> components = null;

		if (ENABLED) {
			components = encoder.getAttachmentsFor(project);
		}
		// "ifAllComponents" and "ifAllAssignees" are always false; only "ifAllVersions" varies,
		// and it follows the version grouping.
		projectJson.put("ifAllComponents", false);
		projectJson
				.put("components",
						componentsToJson(components, project, moduleDelegator
								.getSettings().getDoneScope()));
		// Assignees
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project assignees.", moduleDelegator);
		}
		Collection<Issue2> assignees = null;
		if (ENABLED) {
			assignees = encoder.getResources(true);
		}
		projectJson.put("ifAllAssignees", false);
		projectJson.put("assignees", usersToJson(assignees));
		// Versions
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project versions.", moduleDelegator);
		}
		Collection<Task2> versions = null;
		// When grouped by versions, all tasks are used if getShowReleasedVersions reads "true",
		// otherwise getUnreleasedVersions. When not grouped, the versions come from the encoder's
		// assignments for the project.
		if (isGroupedBy(moduleDelegator, "gantt-group-versions")) {
			// getShowReleasedVersions must not be null, because equals is called on it; the
			// comparison is case sensitive, so "TRUE" counts as not showing released versions.
			boolean showReleased = moduleDelegator.getSettings()
					.getShowReleasedVersions().equals("true");
			if (showReleased) {
				versions = project.getTasks();
				projectJson.put("ifShowReleased", true);
			} else {
				versions = project.getUnreleasedVersions();
				projectJson.put("ifShowReleased", false);
			}
			projectJson.put("ifAllVersions", true);
		} else {
			projectJson.put("ifAllVersions", false);
			versions = encoder.getAssignmentsFor(project);
		}
		// The done scope is passed down so that versionsToJson alone decides whether each version
		// gets a "done" value.
		projectJson.put(
				"versions",
				versionsToJson(versions, project, moduleDelegator.getSettings()
						.getDoneScope()));
		projectJson.put("key", project.getKey());
		projectJson.put("name", project.getName());
		projectJson.put("avatarFileName", project.getAvatarFileName());
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project permissions.", moduleDelegator);
		}
		projectJson.put("permissions", permissionsJson(project));
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project workflows.", moduleDelegator);
		}
		projectJson.put("workflows", toFieldMapJson(project));
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("Project isGHGranted.", moduleDelegator);
		}
		projectJson.put("isGHGranted",
				DataStoreFacade.isProjectGranted(project.getId()));
		return projectJson;
	}

	/**
	 * A "-2" anywhere in the setting that matches the parameter makes the answer true straight
	 * away. For example, a versions setting of "10;-2" groups by versions. Because indexOf is
	 * used, "-20" also matches. An unrecognised parameter goes straight to the group-mode test
	 * below.
	 */
	private static boolean isGroupedBy(ModuleBase moduleDelegator,
			String parameter) {
		if ("gantt-group-versions".equals(parameter)) {
			String map = moduleDelegator.getSettings().getVersions();
			if (map != null && map.indexOf("-2") >= 0) {
				return true;
			}
		} else if ("gantt-group-components".equals(parameter)) {
			String map = moduleDelegator.getSettings().getComponents();
			if (map != null && map.indexOf("-2") >= 0) {
				return true;
			}
		} else if ("gantt-group-assignees".equals(parameter)) {
			String map = moduleDelegator.getSettings().getAssignee();
			if (map != null && map.indexOf("-2") >= 0) {
				return true;
			}
		}
		String mode = moduleDelegator.getSettings().getGroupId();
		// The group mode is honoured only when its entry in the show-empty-group-by string reads
		// "true". A missing entry gives "", which Boolean.valueOf treats as false. Custom mode
		// groups by every parameter its list contains.
		if (Boolean.valueOf(getJsonValue(moduleDelegator.getSettings()
				.getShowEmptyGroupBy(), mode))) {
			// A mode equal to the parameter wins even when the per-parameter setting lacks "-2".
			// For example, a groupId of "gantt-group-versions" with a show-empty entry of "true"
			// returns true.
			if (mode.equals(parameter)) {
				return true;
			}
			if (mode.equals("gantt-group-custom")
					&& moduleDelegator.getSettings().getSelectGroupBy()
							.contains(parameter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the workflow map into a JSON object. A null key is stored under "", so if the map
	 * also has a "" key, whichever comes later in iteration overwrites the other.
	 */
	private static String toFieldMapJson(Project2 project) {
		final Map<String, String> map = JiraHelper2.getWorkflowMap(project);
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			if (key == null) {
				key = "";
			}
			json.put(key, entry.getValue());
		}
		return json.toString();
	}

	/**
	 * Permission flags of the current user for the project, keyed by short
	 * codes; the numbers are permission ids.
	 */
	private static String permissionsJson(Project2 project) {
		Issue2 user = JiraHelper2.getCurrentUserHolder();
		final JSONObject map = new JSONObject();
		// When the current user holder reports isSubtask, no permission is checked and the result
		// is "{}". Otherwise each flag comes from its own hasPermission call.
		if (!user.isSubtask()) {
			map.put("AD_P", JiraHelper2.hasPermission(23, project,
					user));
			map.put("BR_P", JiraHelper2.hasPermission(10, project,
					user));
			map.put("CR_I", JiraHelper2.hasPermission(11, project,
					user));
			map.put("AS_I", JiraHelper2.hasPermission(13,
					project, user));
			map.put("ED_I", JiraHelper2.hasPermission(12,
					project, user));
			map.put("DE_I", JiraHelper2.hasPermission(16,
					project, user));
			map.put("LN_I", JiraHelper2.hasPermission(21,
					project, user));
			map.put("SC_I", JiraHelper2.hasPermission(28,
					project, user));
			map.put("SS_I", JiraHelper2.hasPermission(26,
					project, user));
			map.put("RS_I", JiraHelper2.hasPermission(14,
					project, user));
			map.put("CL_I", JiraHelper2.hasPermission(18,
					project, user));
			map.put("WK_I", JiraHelper2.hasPermission(20,
					project, user));
			map.put("MV_I", JiraHelper2.hasPermission(25,
					project, user));
			map.put("MD_R", JiraHelper2.hasPermission(30,
					project, user));
			map.put("CM_I", JiraHelper2.hasPermission(15,
					project, user));
			map.put("VI_V", JiraHelper2.hasPermission(29,
					project, user));
		}
		return map.toString();
	}

	public static JSONObject toProjectMap(ModuleBase moduleDelegator,
			Collection<Project2> allIncludedProjects) {
		JSONObject projects = new JSONObject();
		// Null or empty input gives an empty object. Entries are keyed by getId, so a repeated id
		// keeps the last.
		if (allIncludedProjects != null && allIncludedProjects.size() > 0) {
			for (Project2 project : allIncludedProjects) {
				// The value is the small progress object, not the full project object, so this map
				// stays cheap even for many projects.
				projects.put(project.getId(),
						projectProgress(moduleDelegator, project));
			}
		}
		return projects;
	}

	/**
	 * "current" gets full project objects. These come from filteredProjects when it is non-empty,
	 * and otherwise from the ";"-separated project setting, where "-2" stands for every project in
	 * allIncludedProjects and any other token is a numeric project id. For example, "10100;;-2"
	 * skips the empty token, looks up 10100 and then adds all included projects, with a repeated
	 * id overwriting the earlier entry. "all" always lists allIncludedProjects, so that argument
	 * must not be null.
	 */
	public static String toProjectsJson(ModuleBase moduleDelegator,
			Collection<Project2> allIncludedProjects,
			Collection<Project2> filteredProjects, TaskEncoder encoder) {
		JSONObject result = new JSONObject();
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("toProjectsJSON current.", moduleDelegator);
		}
		JSONObject current = new JSONObject();
		if (filteredProjects != null && filteredProjects.size() > 0) {
			for (Project2 project : filteredProjects) {
				current.put(project.getId(), projectToJson(moduleDelegator,
						project, encoder));
			}
		} else {
			// In this branch the project setting must not be null, because split is called on it
			// directly.
			String s = moduleDelegator.getSettings().getProjects();
			// split drops trailing empty tokens but keeps leading and inner ones, which is why
			// each token's length is checked.
			String[] ids = s.split(";");
			for (String id : ids) {
				if (id.length() > 0) {
					try {
						if (id.equals("-2")) {
							for (Project2 project : allIncludedProjects) {
								if (project != null) {
									current.put(project.getId(),
											projectToJson(moduleDelegator,
													project, encoder));
								}
							}
						} else {
							Project2 project = JiraHelper2
									.getProjectById(Long.parseLong(id));
							if (project != null) {
								current.put(project.getId(), projectToJson(
										moduleDelegator, project, encoder));
							}
						}
					} catch (NumberFormatException e) {
						// A non-numeric token only prints its stack trace; the remaining tokens
						// are still processed.
						e.printStackTrace();
					}
				}
			}
		}
		result.put("current", current);
		// The count is of distinct project ids, because put replaces an entry that has the same
		// id.
		result.put("currentSize", current.size());
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("toProjectsJSON all.", moduleDelegator);
		}
		JSONObject all = new JSONObject();
		for (Project2 project : allIncludedProjects) {
			JSONObject o = new JSONObject();
			o.put("key", project.getKey());
			o.put("avatarId", project.getAvatarId());
			// Only the name is HTML-escaped; key and avatarId go in as they are.
			o.put("name", escapeHtml(project.getName()));
			all.put(project.getId(), o);
		}
		result.put("all", all);
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("toProjectsJSON allName.", moduleDelegator);
		}
		result.put("allName", JiraHelper2.getText2("gantt.init.filter.all"));
		String json = result.toString();
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debugTask("toProjectsJSON end.", moduleDelegator);
		}
		return json;
	}

	// / JSON Object, represented by string ////

	/**
	 * Sets the value of the key in a single-quoted JSON-like string. When the
	 * key already exists, the other numeric values are shifted so that the
	 * order stays consistent. */
	public static String setOrderedEntry(String str, String key, String value) {
		// A null or blank input yields a new one-entry string, for example key "a" and value "3"
		// give "{'a':'3'}".
		if (str == null || "".equals(str.trim())) {
			str = "{'" + key + "':'" + value + "'}";
			return str;
		}
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			// Parsing expects exactly {'k':'v','k2':'v2'} with no spaces, and no commas or colons
			// inside keys or values. Keys are taken between the quotes before the first colon, and
			// values between the quotes after it.
			String s = str.substring(1, str.length() - 1);
			String[] a = s.split(",");
			for (String s1 : a) {
				int n = s1.indexOf(":");
				map.put(s1.substring(1, n - 1),
						s1.substring(n + 2, s1.length() - 1));
			}
			// A new key is added without renumbering the others, so two entries can end up sharing
			// a value.
			if (!map.containsKey(key)) {
				map.put(key, value);
			} else {
				// Moving an existing key from v to value shifts the entries in between by one. For
				// example, setting c to 0 in {'a':'0','b':'1','c':'2'} gives v=2 and inc=1, so a
				// goes to 1, b to 2 and c to 0. When value equals v, only the key itself is
				// rewritten. Every value must parse as an integer.
				int v = Integer.parseInt(map.get(key));
				int inc = Integer.parseInt(value) < v ? 1 : -1;
				Set<String> keys = map.keySet();
				for (Iterator<String> it = keys.iterator(); it.hasNext();) {
					String k = it.next();
					int n = Integer.parseInt(map.get(k));
					if (k.equals(key)) {
						map.put(key, value);
					} else if (inc > 0) {
						if (Integer.parseInt(value) <= n && n < v) {
							map.put(k, Integer.toString(n + 1));
						}
					} else if (Integer.parseInt(value) >= n && n > v) {
						map.put(k, Integer.toString(n - 1));
					}
				}
			}
			// Output order follows HashMap iteration, not input order; only the numeric values
			// carry the ordering.
			str = "{";
			Set<String> s2 = map.keySet();
			for (Iterator<String> i = s2.iterator(); i.hasNext();) {
				String ke = i.next();
				String v = map.get(ke);
				str += "'" + ke + "'" + ":" + "'" + v + "',";
			}
			str = str.substring(0, str.length() - 1) + "}";
		} catch (Exception ex) {
			System.out.print(ex.getMessage());
		}
		return str;
	}

	/**
	 * Edits by text search. For example, setting a to 5 in "{'a':'1','b':'2'}" gives
	 * "{'a':'5','b':'2'}", while setting a missing key c to 3 gives "{'a':'1','b':'2','c':'3'}". A
	 * missing key is inserted in front of the last character, which is assumed to be the closing
	 * brace.
	 */
	public static String replaceJsonValue(String str, String key, String value) {
		String r = null;
		if (str == null || str.trim().equals("")) {
			r = "{'" + key + "':'" + value + "'}";
		} else {
			String delim = "'" + key + "':'";
			int l = delim.length();
			int n = str.indexOf(delim);
			String s = null;
			// A match at index 0 is treated as absent; with a leading "{" a real entry never
			// starts there.
			if (n > 0) {
				int start = n + l;
				int end = str.indexOf("'", start);
				s = str.substring(0, start) + value + str.substring(end);
			} else {
				int end = str.length() - 1;
				s = str.substring(0, end) + "," + "'" + key + "':'" + value
						+ "'" + "}";
			}
			r = s;
		}
		return r;
	}

	/**
	 * Double quotes are turned into single quotes first, so the method reads either quoting style.
	 * Only quoted values are found: {"mode":"true"} yields "true" for mode, but an unquoted value,
	 * a missing key, or a null or blank string yields "".
	 */
	public static String getJsonValue(String str, String key) {
		String r = "";
		if (str == null || str.trim().equals("")) {
			return r;
		} else {
			str = str.replace("\"", "'");
			String delim = "'" + key + "':'";
			int l = delim.length();
			int n = str.indexOf(delim);
			if (n > 0) {
				int start = n + l;
				int end = str.indexOf("'", start);
				r = str.substring(start, end);
			}
		}
		return r;
	}

	/**
	 * Removes "'key':'value'" together with one adjacent comma. For example, removing a from
	 * "{'a':'1','b':'2'}" gives "{'b':'2'}", and removing b gives "{'a':'1'}". Removing the only
	 * entry returns "" rather than "{}".
	 */
	public static String removeJsonEntry(String str, String key) {
		String s = str;
		if (str == null || str.trim().equals("")) {
			return "";
		}
		String delim = "'" + key + "':'";
		int l = delim.length();
		int n = str.indexOf(delim);
		if (n > 0) {
			// tn is the closing quote of the value. When it sits just before the closing brace,
			// the entry is the last one, so the comma in front of it is cut; otherwise the comma
			// after it is cut.
			int tn = str.indexOf("'", n + l);
			if (n == 1 && tn == str.length() - 2) {
				return "";
			}
			if (tn == str.length() - 2) {
				n--;
			} else {
				tn++;
			}
			tn++;
			s = str.substring(0, n) + str.substring(tn);
		}
		return s;
	}

	// / Array of Elements

	/**
	 * Array of Components */
	public static String componentsToJson(Collection<Component> components,
			Project2 project, String doneScope) {
		JSONArray jComponents = new JSONArray();
		boolean projectKeys = DataStoreFacade.isProjectGranted(project.getId());
		for (Component parameter : components) {
			JSONObject jComponent = new JSONObject();
			jComponent.put("name", parameter.getName());
			jComponent.put("id", "" + parameter.getId());

			// Issue counts are sent only under the GLOBAL done scope. A parent is sent only when
			// isProjectGranted accepts the project and a mapped component exists.
			if ("GLOBAL".equals(doneScope)) {
				jComponent.put("done", parameter.getResolvedPercent());
			}
			if (projectKeys) {
				Component mappedComponent = DataStoreFacade.findComponent(
						parameter, project);
				if (mappedComponent != null) {
					jComponent.put("parent", mappedComponent.getId());
				}
			}
			jComponents.add(jComponent);
		}
		return jComponents.toString();
	}

	/**
	 * Both id and name carry the group key, so the client cannot tell them apart.
	 */
	public static String taskTypesToJson() {
		Collection<Adaptable> groups = JiraHelper2.getAllGroups();
		JSONArray jTaskTypes = new JSONArray();
		for (Adaptable issueType : groups) {
			JSONObject jIssueType = new JSONObject();
			String d = issueType.getKey();
			jIssueType.put("id", d);
			jIssueType.put("name", d);
			jTaskTypes.add(jIssueType);
		}
		return jTaskTypes.toString();
	}

	/**
	 * Array of Users */
	public static String usersToJson(Collection<Issue2> users) {
		JSONArray jObj = new JSONArray();
		boolean includeSubtasks = false;
		for (Issue2 au : users) {
			JSONObject jUser = new JSONObject();
			if (au.isSubtask()) {
				includeSubtasks = true;
				continue;
			}
			jUser.put("name", au.getFieldValue(""));
			jUser.put("id", au.getField(""));
			Collection<String> ck = au.getGroupNames();
			String s = "";
			for (String k : ck) {
				if ("".equals(s)) {
					s = k;
				} else {
					s += ", " + k;
				}
			}
			jUser.put("jiraGroup", s);

			jObj.add(jUser);
		}
		if (includeSubtasks) {
			JSONObject subT = new JSONObject();
			subT
					.put("name", JiraHelper2
							.getText2("gantt.init.filter.unassigned"));
			subT.put("id", "-1");
			jObj.add(subT);
		}
		return jObj.toString();
	}

	/**
	 * Convert int array into a JSON Array */
	public static JSONArray intArrayToJson(int[] dates) {
		JSONArray objDates = new JSONArray();
		if (dates != null && dates.length > 0) {
			for (int p : dates) {
				objDates.add(p);
			}
		}
		return objDates;
	}

	/**
	 * Convert object array into a JSON Array */
	public static <T> JSONArray arrayToJson(T[] arr) {
		JSONArray a = new JSONArray();
		if (arr != null && arr.length > 0) {
			for (T s : arr) {
				a.add(s);
			}
		}
		return a;
	}

	/**
	 * Convert date array into JSON array of dates */
	public static JSONArray datesToJson(Date[] dates) {
		JSONArray objDates = new JSONArray();
		if (dates != null && dates.length > 0) {
			for (Date d : dates) {
				objDates.add(d.getTime());
			}
		}
		return objDates;
	}

	/**
	 * Array of Versions */
	public static String versionsToJson(Collection<Task2> versions,
			Project2 project, String doneScope) {
		JSONArray jVersions = new JSONArray();
		Collection<Task2> releaseperiods = project.getUnreleasedVersions();
		boolean projectKeys = DataStoreFacade.isProjectGranted(project.getId());
		for (Task2 processversion : versions) {
			JSONObject jVersion = new JSONObject();
			jVersion.put("name", processversion.getName());
			jVersion.put("id", "V" + processversion.getId());
			// A version counts as released unless the project's getUnreleasedVersions collection holds one
			// with the same id. Released versions report 100 done under the GLOBAL calendar.
			boolean released = true;
			for (Task2 v : releaseperiods) {
				if (v.getId() == processversion.getId()) {
					released = false;
					break;
				}
			}
			jVersion.put("released", released);

			if ("GLOBAL".equals(doneScope)) {
				if (released) {
					jVersion.put("done", 100);
				} else {
					jVersion.put("done", processversion.getResolvedPercent(null));
				}
			}
			// Flags collects the fixed-start and fixed-end bits. When either date exists, the
			// version is also marked as Fixed scheduled.
			Integer i = 0;
			Date start = processversion.getStartDate();
			if (start != null) {
				jVersion.put("StartDate", start.getTime());
				i |= JiraTask.FLAGS_FIXED_START_DATE;
			}
			Date end = processversion.getReleaseDate();
			if (end != null) {
				jVersion.put("EndDate", end.getTime());
				i |= JiraTask.FLAGS_FIXED_END_DATE;
			}
			if (start != null && end != null) {
				// The long division truncates to whole calendar days before the float conversion,
				// so dates 36 hours apart count as 1 day, and an end before the start gives a
				// negative count.
				float nDays = (end.getTime() - start.getTime()) / 1000 / 3600 / 24;

				float hoursPerDay = ServiceRegistry.getInstance()
						.getConfig().getTotalHours(true);
				// Days times configured total hours times 3600. For example, 1 day at 8.0 hours
				// gives 28800 seconds, which is then formatted by WorkDuration.
				long durationSeconds = (long) (hoursPerDay
						* 3600 * nDays);
				jVersion.put("Duration", durationSeconds);
				jVersion.put("Dur", WorkDuration.formatDuration(
						durationSeconds, true, true));
			}
			if (i != 0) {
				jVersion.put("Flags", i);
				jVersion.put("Scheduled", ScheduleMode.Fixed.name());
			}
			if (projectKeys) {
				Task2 period = DataStoreFacade.getLinkedVersion(processversion);
				if (period != null) {
					jVersion.put("parent", "V" + period.getId());
				}
			}

			jVersions.add(jVersion);
		}
		return jVersions.toString();
	}

	// ---------------------------------------------------------------------------------------
	// General Purpose Operations
	// ---------------------------------------------------------------------------------------
	public static JSON parseJson(String json) {
		try {
			return JSONSerializer.toJSON(json);
		} catch (JSONException e) {
			throw new RuntimeException(json);
		}
	}

	public static String contextNamesJson(ModuleBase moduleDelegator) {
		JSONObject names = new JSONObject();
		String[] s = moduleDelegator.getConfiguration().getGroups(
				moduleDelegator);
		// "contextNames" is present only when there is at least one group; otherwise the result is
		// "{}".
		if (s != null && s.length > 0) {
			names.put("contextNames", s);
		}
		return names.toString();
	}

	/**
	 * For each non-empty context in the ";"-separated share state, the cell matches when one of
	 * its group names equals a shared group's name, or when hasField accepts a shared user's name.
	 * A context appears only when it matches, and "checked" is true if any matching entry has
	 * checked "true". Shared groups and users must be stored as JSON array text, because the parse
	 * result is cast to JSONArray.
	 */
	public static String filterStatesJson(ModuleBase moduleDelegator,
			Issue2 cell) {
		JSONArray array = new JSONArray();
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		String[] ca = moduleDelegator.getConfiguration().getShareState(
				moduleDelegator).split(";");
		String tid = moduleDelegator.getId();
		// For ids starting with "g-pf" and a dash after it, everything from the last dash on is
		// removed, so "g-pf-12" becomes "g-pf" for the group and user lookups. The filter lookup
		// below still uses the full id.
		if (tid.startsWith("g-pf")
				&& tid.lastIndexOf('-') >= "g-pf"
						.length()) {
			tid = tid.substring(0, tid
					.lastIndexOf('-'));
		}
		for (int i = 0; i < ca.length; i++) {
			String context = ca[i];
			if (context.equals("")) {
				continue;
			}
			JSONObject state = new JSONObject();
			state.put("context", context);

			boolean checked = false;
			JSONArray states = (JSONArray) JSONSerializer.toJSON(config
					.getShareGroups(tid, context));
			boolean groupFound = false;
			Collection<String> groupNames = cell.getGroupNames();
			for (String p : groupNames) {
				for (int j = 0; j < states.size(); j++) {
					JSONObject s = (JSONObject) states.get(j);
					String name = s.getString("name");
					if (name.equals(p)) {
						groupFound = true;
						if (Boolean.valueOf(s.getString("checked"))) {
							checked = true;
						}
					}
				}
			}
			states = (JSONArray) JSONSerializer.toJSON(config.getShareUsers(tid,
					context));
			for (int j = 0; j < states.size(); j++) {
				JSONObject s = (JSONObject) states.get(j);
				String name = s.getString("name");
				if (cell.hasField(name)) {
					groupFound = true;
					if (Boolean.valueOf(s.getString("checked"))) {
						checked = true;
					}
				}
			}
			JSONArray f = (JSONArray) JSONSerializer.toJSON(config.getShareFilter(
					moduleDelegator.getId(), context));
			// Only the first filter of the context is attached, and a context that does not match
			// still drops its filter.
			if (f != null && f.size() > 0) {
				state.put("filter", (JSONObject) f.get(0));
			}
			if (groupFound) {
				state.put("checked", checked);
				array.add(state);
			}
		}
		return array.toString();
	}

	/**
	 * Returns the raw group, user and filter mapping strings for each non-empty context, all
	 * looked up under the full module id, unlike filterStatesJson, which trims the id for groups
	 * and users.
	 */
	public static String contextSourcesJson(ModuleBase moduleDelegator) {
		JSONArray array = new JSONArray();
		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		String[] ca = moduleDelegator.getConfiguration().getShareState(
				moduleDelegator).split(";");
		for (int i = 0; i < ca.length; i++) {
			String context = ca[i];
			if (context.equals("")) {
				continue;
			}
			JSONObject state = new JSONObject();
			state.put("context", context);

			String groupMapping = config.getShareGroups(moduleDelegator.getId(),
					context);
			String userMapping = config.getShareUsers(moduleDelegator.getId(),
					context);

			String filterMapping = config.getShareFilter(moduleDelegator
					.getId(), context);

			state.put("groups", groupMapping);
			state.put("users", userMapping);
			state.put("filters", filterMapping);
			array.add(state);
		}
		return array.toString();
	}

	public static String getFiltersJson(ModuleBase moduleDelegator,
			String contextName) {
		return ServiceRegistry.getInstance().getConfig().getShareFilter(
				moduleDelegator.getId(), contextName);
	}

	/**
	 * With all set to true, an entry with id "-1" and an empty name comes first. Order otherwise
	 * follows map iteration, and a null map gives "[]" even when all is true.
	 */
	public static String mapToOptionsJson(Map<String, String> data, boolean all) {
		JSONArray array = new JSONArray();
		StringBuilder references = new StringBuilder();
		if (data != null) {
			if (all) {
				JSONObject jo = new JSONObject();
				jo.put("id", "-1");
				jo.put("name", "");
				array.add(jo);
			}
			for (String s : data.keySet()) {
				if (references.length() > 0) {
					references.append(",");
				}
				String name = data.get(s);
				JSONObject jo = new JSONObject();
				jo.put("id", s);
				jo.put("name", name);
				array.add(jo);
			}
		}
		return array.toString();
	}

	/**
	 * Maps calendar id to name; a repeated id keeps the last name, and both values are cast to
	 * String.
	 */
	public static Map<String, String> getUserMap() {
		List<JSONObject> users = CalendarJsonUtil
				.getCalendars(ServiceRegistry.getInstance().getConfig());
		Map<String, String> result = new HashMap<String, String>();
		for (JSONObject user : users) {
			result.put((String) user.get("id"), (String) user.get("name"));
		}
		return result;
	}

	public static JSONObject buildGroupTree() {
		List<JSONObject> groups = CalendarJsonUtil.getCalendars(ServiceRegistry
				.getInstance().getConfig());
		JSONObject rootGroup = new JSONObject();
		return buildTree(rootGroup, groups);
	}

	/**
	 * Groups whose parentId is empty, null or equal to this node's id become its children. The
	 * root has no id, so only top-level groups attach to it. The rest go down the recursion. For
	 * example, A with no parent and B and C under A give root→A, with A marked expanded and B and
	 * C marked as leaves.
	 */
	private static JSONObject buildTree(JSONObject parent,
			List<JSONObject> allGroups) {
		List<JSONObject> children = new ArrayList<JSONObject>();
		List<JSONObject> otherGroups = new ArrayList<JSONObject>();
		String parentId = (String) parent.get("id");
		for (JSONObject group : allGroups) {
			String parentParam = (String) group.get("parentId");
			if (parentParam == null || "".equals(parentParam)
					|| parentParam.equals(parentId)) {
				JSONObject grp = new JSONObject();
				String id = (String) group.get("id");
				String name = (String) group.get("name");
				grp.put("id", id);
				grp.put("text", name);
				children.add(grp);
			} else {
				otherGroups.add(group);
			}
		}
		if (children.size() > 0) {
			for (JSONObject child : children) {
				if (otherGroups.size() > 0) {
					// "expanded" depends on whether any group is still unplaced at all, not on
					// whether this child has children of its own.
					child.put("expanded", true);
				} else {
					child.put("leaf", true);
				}
				buildTree(child, otherGroups);
			}
		}
		parent.put("children", children);
		return parent;
	}

	/**
	 * Delegates to commons-lang, which escapes quotes, backslashes and control characters for use
	 * inside a JavaScript string.
	 */
	public static String escapeJs(String js) {
		return StringEscapeUtils.escapeJavaScript(js);
	}

	public static String escapeHtml(String html) {
		return StringEscapeUtils.escapeHtml(html);
	}
}
