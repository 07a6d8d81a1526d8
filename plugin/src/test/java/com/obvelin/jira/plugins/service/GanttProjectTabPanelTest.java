package com.obvelin.jira.plugins.service;

import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.JiraResourcedModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;

import org.junit.Test;

import stubs.jira.Store;

public class GanttProjectTabPanelTest {

	@Test
	public void timePlanTabShowsTheLicenceWarningWhenUnlicensed() {
		Store.reset();
		Store store = Store.get();
		User ada = store.addUser("ada", "Ada", "ada@example.com", Store.ADMIN_GROUP);
		final Project project = store.addProject("WEB", "Web Shop", "ada", null, null);
		store.addPlugin("com.obvelin.jira.plugins.jira-ganttchart-project", "1.0", getClass().getClassLoader());
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ada);
		JiraResourcedModuleDescriptor descriptor = new JiraResourcedModuleDescriptor();
		descriptor.addView("view", "templates/gantt/project-chart.vm");
		GanttProjectTabPanel panel = new GanttProjectTabPanel();
		panel.init(descriptor);
		String html = panel.getHtml(new BrowseContext() {
			public Project getProject() {
				return project;
			}
		});
		assertTrue(html, html.contains("<p><b>Warning:</b> There is no valid licence for the Gantt chart."));
		assertTrue(html, html.contains("<dt>Licence valid</dt><dd>false</dd>"));
	}
}
