/*
 * Checks a module's GanttSettings: their defaults, their JSON round trip through loadSettingsFor,
 * and the JQL that buildQuery derives from the project, the user and the selected versions,
 * statuses and dates. The seed method adds ada, one project with an open and a released version,
 * runs StartupTask and logs ada in. Tests read the settings of modules "p-pj" and "r-pj" from the
 * plan model.
 */
package com.obvelin.jira.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.module.ModuleBase;

import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import stubs.jira.Store;

public class ViewSettingsTest {

	private Long openVersion;
	private Long releasedVersion;

	@Before
	public void seed() {
		Store.reset();
		Store store = Store.get();
		store.addUser("ada", "Ada", "ada@example.com", "jira-users");
		Long project = store.addProject("DEMO", "Demo", "ada", null, null).getId();
		// The two versions differ only in the sixth argument, false here and true for 0.9, which
		// the report test treats as the released one.
		openVersion = store.addVersion(project, "1.0", "", null, null, false, false).getId();
		releasedVersion = store.addVersion(project, "0.9", "", null, null, true, false).getId();
		new StartupTask().run();
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(store.user("ada"));
	}

	private static ModuleBase module(String moduleId) {
		return ServiceRegistry.getInstance().getPlanModel().getModule(moduleId);
	}

	@Test
	public void moduleSettingsKeepTheirValuesThroughTheirJson() {
		ModuleBase module = module("p-pj");
		GanttSettings settings = module.getSettings();
		assertEquals("ada", settings.getAssignee());
		assertEquals("3", settings.getDefaultStandardIssueType());
		assertFalse(settings.isLocked());
		settings.setLocked(true);
		settings.setVersionSelected("" + openVersion, true);
		settings.setPresetView("fullAutoPreset");

		// Serialising and reloading must keep every value changed above and the default assignee.
		GanttSettings copy = module.loadSettingsFor(settings.toJson());
		assertTrue(copy.isLocked());
		// The selection is kept as ids wrapped in semicolons, so lookups can match a whole id.
		assertEquals(";" + openVersion + ";", copy.getVersions());
		assertEquals("fullAutoPreset", copy.getPresetView());
		assertEquals("ada", copy.getAssignee());
	}

	@Test
	public void storedSettingsWithoutDoneScopeAreGlobal() {
		ModuleBase module = module("p-pj");
		assertEquals("LOCAL", module.getSettings().getDoneScope());
		// JSON that lacks doneScope loads as GLOBAL, while fresh settings default to LOCAL.
		assertEquals("GLOBAL", module.loadSettingsFor("{\"locked\":true}").getDoneScope());
	}

	@Test
	public void planQueryTakesTheUsersIssuesInOpenVersions() {
		// With nothing selected, the plan query keeps issues without a fix version or in the open
		// version only.
		assertEquals("((project = \"DEMO\") AND (assignee = \"ada\") AND ( (fixVersion is null) or  (fixVersion in ("
				+ openVersion + "))))", module("p-pj").getSettings().buildQuery(new String[] { "DEMO" }, null, null));
	}

	@Test
	public void reportQueryTakesTheUsersReportsInEveryVersionWhenReleasedAreShown() {
		GanttSettings settings = module("r-pj").getSettings();
		settings.setShowReleasedVersions(true);
		// The reporter module filters on reporter, and showing released versions adds 0.9's id
		// after the open one.
		assertEquals("((project = \"DEMO\") AND (reporter = \"ada\")  AND ( (fixVersion is null) or  (fixVersion in ("
				+ openVersion + "," + releasedVersion + "))))", settings.buildQuery(new String[] { "DEMO" }, null, null));
	}

	/** The selected id ends with the open version's id; the query is built without, then with dates. */
	@Test
	public void selectingAVersionTwiceKeepsItAndOnlyWholeIdsMatch() {
		GanttSettings settings = module("p-pj").getSettings();
		// Selecting the same id twice stores it once.
		settings.setVersionSelected("9" + openVersion, true);
		settings.setVersionSelected("9" + openVersion, true);
		assertEquals(";9" + openVersion + ";", settings.getVersions());
		// The selected id only ends with a real version's id and matches no whole id, so no
		// fixVersion clause is built.
		assertEquals("((project = \"DEMO\") AND (assignee = \"ada\"))", settings.buildQuery(new String[] { "DEMO" }, null, null));
		Date march = Date.valueOf("2024-03-01");
		// With both dates set to 1 March, only a lower due-date bound appears, plus issues without
		// both a due date and a fix version.
		assertEquals("((project = \"DEMO\") AND (assignee = \"ada\") AND ((duedate >= '2024-03-01') OR ((duedate is null) AND "
				+ "(fixVersion is null))) )", settings.buildQuery(new String[] { "DEMO" }, march, march));
	}

	@Test
	public void selectionThatMatchesNothingDropsTheQuery() {
		GanttSettings settings = module("p-pj").getSettings();
		settings.setStatusSelected("999", true);
		// A status selection that matches nothing yields an empty query instead of a query that
		// returns nothing.
		assertEquals("", settings.buildQuery(new String[] { "DEMO" }, null, null));
	}
}
