/*
 * Gives the calendar admin page its data: the date format, the selectable working calendars as
 * option JSON or as a group tree, the calendars other than the current one, and the current
 * calendar as JSON. The getters that depend on the current calendar all read its id from the
 * shared settings, so they describe the same calendar.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.calendar.ProjectCalendar2;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.model.GanttMessages;
import com.obvelin.jira.plugins.CalendarJsonUtil;
import com.obvelin.jira.plugins.WorkCalendar;

import java.util.Map;

public class CalendarConfigAction extends BaseAction {
	/**
	 * A null, blank or "auto" setting falls back to the default format from GanttMessages.
	 */
	public String getDateFormat() {
		String workHoursText = getConfig().getDateFormat();
		if (workHoursText == null || workHoursText.trim().length() == 0 || "auto".equals(workHoursText)) {
			workHoursText = GanttMessages.getDateFormat();
		}
		return workHoursText;
	}

	public String getWorkingCalendarNames() {
		Map<String, String> map = GanttJson.getUserMap();
		return GanttJson.mapToOptionsJson(map, false);
	}

	public String getWorkingCalendarTree() {
		return GanttJson.buildGroupTree().toString();
	}

	public String getParentNames() {
		// The list excludes the calendar whose id is configured as current.
		Map<String, String> map = ProjectCalendar2.getOtherCalendars(getCurrentWorkingCalendarId());
		return GanttJson.mapToOptionsJson(map, false);
	}

	public String getCurrentWorkingCalendarId() {
		return getConfig().getCurrentCalendar();
	}

	public String getCurrentWorkingCalendar() {
		// When the configured id matches no calendar, the default calendar is serialised instead,
		// so the page gets calendar JSON rather than nothing.
		WorkCalendar calendar = ProjectCalendar2.getCalendar(getCurrentWorkingCalendarId());
		if (calendar == null) {
			calendar = CalendarJsonUtil.getDefaultCalendar();
		}
		return CalendarJsonUtil.toJsonObject(calendar).toString();
	}

	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.admin.schedule");
	}
}
