/*
 * Builds a team schedule chart holding a list of user resources taken from the module's labels
 * setting. load wraps the result of getResources in a new TaskEncoder and rethrows any failure as
 * a RuntimeException with the stack trace text.
 */
package com.obvelin.jira.teamschedule;

import com.obvelin.jira.core.ErrorResponses;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.AbstractLinkedIssueCollector;
import com.obvelin.jira.plugins.TaskEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class TeamScheduleLoader extends AbstractLinkedIssueCollector {
	
	private ModuleBase module;
	
	public TeamScheduleLoader(ModuleBase module) {
		this.module = module;
	}
	
	public static TeamScheduleLoader forModule(ModuleBase module) {
		return new TeamScheduleLoader(module);
	}
	
	public TaskEncoder load(Date startDate, Date endDate, Collection<Allocation> items) {
		try {
			TaskEncoder schedule = new TaskEncoder();
			schedule.setResources(getResources());
			return schedule;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(ErrorResponses.getStackTraceText(e));
		}
	}
	
	protected Collection<Issue2> getResources() {
		String labels = this.module.getSettings().getLabels();
		// An empty labels value gives no resources.
		if (labels.length() == 0) {
			return Collections.emptyList();
		}
		// A single leading separator is dropped, so ";-2" still selects all users and ";a;b"
		// yields only "a" and "b".
		if (labels.charAt(0) == ';') {
			labels = labels.substring(1);
		}
		// "-2" selects all users
		if (labels.startsWith("-2")) {
			return JiraHelper2.getAllUsers();
		}
		ArrayList<Issue2> list = new ArrayList<Issue2>();
		// Each name is looked up in order; names with no holder, and holders that report
		// isSubtask, are skipped, while duplicates are kept, so "a;b;a" gives a, b, a when all are
		// found.
		String[] values = labels.split(";");
		for (int i = 0; i < values.length; i++) {
			String user = values[i];
			Issue2 issue = JiraHelper2.getUserHolder(user);
			if (issue != null) {
				if (issue.isSubtask()) {
					continue;
				}
				list.add(issue);
			}
		}
		return list;
	}

}
