/*
 * Base for resource modules that narrows project filtering to the users named in the project
 * setting when the configuration scopes by users.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;

import java.util.Collection;
import java.util.HashSet;

public abstract class ResourceScheduleModule extends ModuleBase {

	@Override
	public String getId() {
		return "p-rs";
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String buildFilter(Collection<Project2> vData, TaskEncoder encoder) {
		// Without user scoping, or when the project setting contains "-2", the base filtering
		// applies.
		if (!ServiceRegistry.getInstance().getConfig().isScopeUsers()) {
			return super.buildFilter(vData, encoder);
		}
		String projectIds = getSettings().getProjects();
		if (projectIds.contains("-2")) {
			return super.buildFilter(vData, encoder);
		}
		// keep only the selected users' projects that the current user can see
		String[] split = projectIds.split(";");
		// A set, so a project shared by several selected users appears only once; unlike the base
		// method, this path passes vData on without filtering it.
		Collection<Project2> users = new HashSet<Project2>();
		Collection<Project2> currentUserProjects = JiraHelper2
				.getCurrentUserProjects();
		for (String e : split) {
			// Example: ";u1;u2;" splits into "", "u1" and "u2"; any entry with no user holder, or
			// a user with no projects, is skipped.
			Issue2 userHolder = JiraHelper2.getUserHolder(e);
			if (userHolder == null) {
				continue;
			}
			Collection<Project2> projectsForUser = JiraHelper2
					.getProjectsForUser(userHolder);
			if (projectsForUser == null || projectsForUser.isEmpty()) {
				continue;
			}
			for (Project2 p : projectsForUser) {
				if (currentUserProjects.contains(p)) {
					users.add(p);
				}
			}
		}
		return GanttJson.toProjectsJson(this, users, vData, encoder);
	}
}
