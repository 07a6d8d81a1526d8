/*
 * Gives the user-data admin page JSON about the current user, the contexts each module resolves
 * for that user, and the calendar choices. getUserContexts first decides whether the user
 * qualifies. It then calls getModuleContexts, which asks each module's configuration to resolve
 * the user's group. Several getters pass their result through GanttJson.escapeJs before it reaches
 * the view.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.model.GanttMessages;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.WorkCalendar;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ContextAction extends BaseAction {
	/**
	 * Builds a JSON array holding the current user with the contexts of each
	 * module, or an empty array when the user is anonymous or not allowed.
	 */
	@SuppressWarnings("unchecked")
	public String getUserContexts() {
		JSONArray jsonArray = new JSONArray();
		Issue2 current = JiraHelper2.getCurrentUserHolder();
		// GanttChartContextAction.isAnonymous reports this same flag, so such a holder gets no
		// entry at all.
		if (current.isSubtask()) {
			current = null;
		}
		else {
			TimeTrackingSettings config = getConfig();
			// Only active users are considered in the allow-list check below.
			boolean includeDeactive = false;
			// When the restriction is on, the user's key must be in the settings' user map.
			// Otherwise the returned array stays empty.
			if (!config.isRestrictedOff(includeDeactive)) {
				Map<String, String> userMap = config.getUserMap(includeDeactive);
				if (!userMap.containsKey(current.getKey())) {
					current = null;
				}
			}
		}
		if (current != null) {
			String key = current.getKey();
			String displayName = current.getFieldValue("");
			JSONObject sha = new JSONObject();
			sha.put("name", key);
			sha.put("displayName", displayName);
			// The value is a nested JSON array string, or "" when no module resolved a context for
			// this user.
			sha.put("modules", getModuleContexts(current));
			jsonArray.add(sha);
		}
		return GanttJson.escapeJs(jsonArray.toString());
	}

	@SuppressWarnings("unchecked")
	public String getModuleContexts(Issue2 current) {
		JSONArray jsonArray = new JSONArray();
		ServiceRegistry instance = ServiceRegistry.getInstance();
		for (ModuleBase t : instance.getPlanModel().getModules()) {
			JSONObject sha = new JSONObject();
			sha.put("moduleId", t.getId());
			sha.put("moduleName", t.getLabel());
			// Modules whose configuration resolves a null or blank context are left out of the
			// array.
			String contexts = t.getConfiguration().resolveGroup(t, current);
			sha.put("contexts", contexts);
			if (contexts != null && contexts.trim().length() > 0) {
				jsonArray.add(sha);
			}
		}
		// No qualifying module gives "" rather than "[]".
		if (jsonArray.size() > 0) {
			return jsonArray.toString();
		}
		return "";
	}

	public String getDateFormat() {
		String workHoursText = getConfig().getDateFormat();
		if (workHoursText == null || workHoursText.trim().length() == 0 || "auto".equals(workHoursText)) {
			workHoursText = GanttMessages.getDateFormat();
		}
		return workHoursText;
	}

	public String getUserWorkingCalendar() {
		WorkCalendar defaultCalendar = ServiceRegistry.getInstance().getDefaultProject().getCalendar();
		// With no calendar on the default project, empty calendar JSON is returned without
		// escaping.
		if (defaultCalendar == null) {
			return CalendarJsonUtil.createEmptyJson().toString();
		}
		return GanttJson.escapeJs(CalendarJsonUtil.toJsonObject(defaultCalendar).toString());
	}

	public String getParentNames() {
		// Unlike CalendarConfigAction, this lists every calendar, including the current one.
		Map<String, String> map = ProjectCalendar2.getAllCalendars();
		return GanttJson.escapeJs(GanttJson.mapToOptionsJson(map, false));
	}

	public String getCurrentWorkingCalendarId() {
		return GanttJson.escapeJs(getConfig().getCurrentCalendar());
	}

	public String getWorkingCalendarNames() {
		Map<String, String> map = GanttJson.getUserMap();
		return GanttJson.escapeJs(GanttJson.mapToOptionsJson(map, false));
	}

	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.admin.userdata");
	}
}
