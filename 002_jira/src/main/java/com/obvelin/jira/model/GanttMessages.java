/*
 * Static accessors that fetch localized Gantt strings by resource key through
 * JiraHelper2.getText2. They cover the filter labels for unassigned, none, all and automatic, plus
 * the date format pattern. Each call looks the text up again, since nothing is cached here.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.core.JiraHelper2;

public class GanttMessages {

	public static String getUnassignedFilter() {
		return JiraHelper2
				.getText2("gantt.init.filter.unassigned");
	}

	public static String getUnassignedOption() {
		return JiraHelper2
				.getText2("gantt.init.filter.unassigned");
	}

	public static String getNoneFilter() {
		return JiraHelper2
				.getText2("gantt.init.filter.none");
	}

	public static String getAllFilter() {
		return JiraHelper2
				.getText2("gantt.init.filter.all");
	}

	public static String getAutomaticFilter() {
		return JiraHelper2
				.getText2("gantt.init.filter.automatic");
	}

	public static String getDateFormat() {
		return JiraHelper2
				.getText2("gantt.date.format");
	}
}
