/*
 * Checks the four menu conditions for an admin, a plain user and an anonymous visitor in one
 * project. The seed method resets the host, adds the users and project, and runs StartupTask.
 * outcomes() then evaluates a condition once per user and gives a letter string such as "YNN".
 */
package com.obvelin.jira.plugins;

import static org.junit.Assert.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.web.Condition;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Store;

public class MenuConditionsTest {

	private Project project;
	private User admin;
	private User user;

	@Before
	public void seed() {
		Store.reset();
		Store store = Store.get();
		admin = store.addUser("ada", "Ada", "ada@example.com", Store.ADMIN_GROUP);
		user = store.addUser("bob", "Bob", "bob@example.com", "jira-users");
		project = store.addProject("DEMO", "Demo", "ada", null, null);
		// Runs the plugin's startup work after seeding, so the conditions see an initialised
		// plugin.
		new StartupTask().run();
	}

	/** Y or N for the admin, the plain user and the anonymous visitor, in that order. */
	private String outcomes(Condition condition) {
		return outcomes(condition, project, admin, user, null);
	}

	/** Y or N for each user (null: the anonymous visitor), in the project. */
	public static String outcomes(Condition condition, Project project, User... users) {
		String result = "";
		for (User u : users) {
			// The user is set both as the logged-in user and in the context map, so a condition
			// that reads either source sees the same user. A null entry stands for the anonymous
			// visitor.
			ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(u);
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("user", u);
			context.put("project", project);
			result += condition.shouldDisplay(context) ? "Y" : "N";
		}
		return result;
	}

	@Test
	public void adminItemsShowOnlyToTheAdmin() {
		assertEquals("YNN", outcomes(new AdminMenuItemCondition()));
	}

	@Test
	public void mainMenuShowsToUsersWithAProject() {
		assertEquals("YYN", outcomes(new MainMenuCondition()));
	}

	@Test
	public void menuItemsStayHiddenWithoutALicence() {
		// No licence is granted in this class, so every user gets N.
		assertEquals("NNN", outcomes(new MenuItemCondition()));
	}

	@Test
	public void projectItemsFollowTheProjectCentricNavigation() {
		assertEquals("YYY", outcomes(new ProjectTimePlanItemCondition()));
		// Enabling this feature flag hides the project items from everyone.
		Store.get().enableFeature("com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
		assertEquals("NNN", outcomes(new ProjectTimePlanItemCondition()));
	}
}
